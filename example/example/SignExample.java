package example;

import java.io.FileInputStream;

import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.SignTypes;
import yq.unitrust.signature.YiQianClient;

/**
 * README example: signs the PDF named on the command line through the certificate service at
 * tsa.URL (config.properties): a name stamp at (300, 500) on page 1, a stamp at a keyword when
 * one is given, and a certificate signature. Saves NAME-signed.pdf and prints what
 * validateSignatures says of it.
 */
public class SignExample {
	public static void main(String[] args) throws Exception {
		YiQianClient client = SignFactory.getYiQianClient();
		client.setPdf(args[0]);
		client.preSign("Zhang San", "zhangsan@example.com", "110101199001011234", 300, 500, 1, SignTypes.SIGN);
		if (args.length > 1) {
			client.preSign("Zhang San", "zhangsan@example.com", "110101199001011234", args[1], false, SignTypes.SIGN_FG);
		}
		client.preSign("Zhang San", "zhangsan@example.com", "110101199001011234");
		// Drops a trailing ".pdf" in any letter case, so "a.PDF" gives "a-signed.pdf". A name
		// without that ending just gets "-signed.pdf" added.
		String signed = args[0].replaceAll("(?i)\\.pdf$", "") + "-signed.pdf";
		client.saveFile(signed, client.execute());
		System.out.println(signed + ": " + client.validateSignatures(new FileInputStream(signed)));
	}
}
