package yq.unitrust.signature;

import java.util.List;

import com.lowagie.text.pdf.PdfReader;

/**
 * getKeyWords returns a list of int arrays, one per match, while getKeyWordsFirst returns a single
 * int array.
 */
public interface WordPosition {

	/**
	 * 获取关键字位置
	 * 
	 * @param reader
	 *            pdf对象
	 * @param keyWord
	 *            关键字
	 */
	public abstract List<int[]> getKeyWords(PdfReader reader, String keyWord);

	public abstract int[] getKeyWordsFirst(PdfReader reader, String keyWord);

}
