/*
 * Contract for checking the signatures in a PDF stream, reporting the results as a JSON array.
 */
package yq.unitrust.signature;

import java.io.IOException;
import java.io.InputStream;

import net.sf.json.JSONArray;

public interface ValidateSign {

	/**
	 * 验证签名是否有效
	 * 
	 * @param input
	 *            待验证PDF
	 * @throws IOException
	 */
	public abstract JSONArray validateSignatures(InputStream input)
			throws IOException;

}
