/*
 * Checks each signature field of a PDF and returns one JSON object per signature, covering
 * whole-document coverage, validity, timestamp and the certificate's subject and issuer, in the
 * order getSignatureTypes lists the names.
 */
package yq.unitrust.signature.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import yq.unitrust.signature.ValidateSign;

/**
 * 逐个验证PDF中的签名, 每个签名一个JSONObject
 */
public class ValidateSignImpl implements ValidateSign {

	public JSONArray validateSignatures(InputStream input) throws IOException {
		PdfReader reader = new PdfReader(input);
		AcroFields af = reader.getAcroFields();
		JSONArray signs = new JSONArray();
		for (String name : af.getSignatureTypes().keySet()) {
			PdfPKCS7 pk = af.verifySignature(name);
			X509Certificate cert = pk.getSigningCertificate();
			boolean timestamp = pk.getTimeStampToken() != null;
			boolean signValid;
			boolean imprint;
			try {
				signValid = pk.verify();
				// signValid is true only when the PKCS#7 verifies and the certificate was valid at
				// the signing date; an expired or not-yet-valid certificate throws and sets it
				// false.
				cert.checkValidity(pk.getSignDate().getTime());
			} catch (GeneralSecurityException e) {
				signValid = false;
			}
			try {
				// With no timestamp token, imprint is false without any check.
				imprint = timestamp && pk.verifyTimestampImprint();
			} catch (GeneralSecurityException e) {
				imprint = false;
			}
			JSONObject json = new JSONObject();
			json.put("signatureCovers", af.signatureCoversWholeDocument(name));// 是否覆盖整个文档
			json.put("signValid", signValid);// 签名有效且签名时证书有效
			// The keys keep their names: timestampValid records whether a token is present, and
			// signModifyFail records whether the token's imprint matches.
			json.put("timestampValid", timestamp);// 是否包含时间戳
			json.put("signModifyFail", imprint);// 时间戳与签名是否一致
			json.put("signCertSubjectDN", cert.getSubjectX500Principal().getName());
			json.put("signCertIssuerDN", cert.getIssuerX500Principal().getName());
			signs.add(json);
		}
		reader.close();
		return signs;
	}
}
