/*
 * Stand-in for the certificate service at tsa.URL: the CA's service that issues each signer's
 * certificate and the timestamps. It is not that service. It makes its own root key and
 * certificate in memory at start and listens on 127.0.0.1 only. One URL answers two POSTs:
 * - a form with pin, sd, code and email: a fresh RSA key and a certificate signed by the root,
 *   answered as a PKCS#12 (key under alias sd, protected by pin, with the chain); 400 without
 *   pin, sd or code;
 * - Content-Type application/timestamp-query: an RFC 3161 timestamp response, signed by a
 *   timestamping certificate from the same root.
 * Run: java ca.CertificateService [port]   (8089 when no port is given; 0 takes a free one)
 */
package ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CertificateService implements HttpHandler {
	private static final long YEAR = 365L * 24 * 3600 * 1000;
	private static final X500Name ROOT = new X500Name("CN=Stand-in Root CA");

	private final KeyPair rootKey = newKey();
	private final X509Certificate root;
	private final KeyPair tsaKey = newKey();
	private final X509Certificate tsa;
	private long serial = 1;

	public CertificateService() throws Exception {
		root = certificate(ROOT, rootKey.getPublic(), BigInteger.ONE,
				new BasicConstraints(true), null);
		tsa = certificate(new X500Name("CN=Stand-in TSA"), tsaKey.getPublic(), BigInteger.TWO,
				new BasicConstraints(false),
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
	}

	/** Starts the service on 127.0.0.1:port (0: a free port). */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new CertificateService());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("certificate service stand-in at http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		try {
			if ("application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				answer = timestamp(new TimeStampRequest(body));
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			} else {
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				if (form.get("pin") == null || form.get("sd") == null || form.get("code") == null) {
					status = 400;
					answer = "pin, sd and code are required".getBytes(StandardCharsets.UTF_8);
				} else {
					answer = pkcs12(form);
					exchange.getResponseHeaders().set("Content-Type", "application/x-pkcs12");
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	/** The form's non-empty fields. */
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && !kv[1].isEmpty()) {
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A fresh key and certificate for the signer (subject from pin, sd and email, serial from code). */
	private byte[] pkcs12(Map<String, String> form) throws Exception {
		X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.CN, form.get("pin")).addRDN(BCStyle.OU, form.get("sd"));
		if (form.get("email") != null) {
			subject.addRDN(BCStyle.EmailAddress, form.get("email"));
		}
		KeyPair pair = newKey();
		X509Certificate cert = certificate(subject.build(), pair.getPublic(),
				new BigInteger(1, form.get("code").getBytes(StandardCharsets.UTF_8)),
				new BasicConstraints(false), null);
		char[] pin = form.get("pin").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		store.load(null, null);
		store.setKeyEntry(form.get("sd"), pair.getPrivate(), pin, new Certificate[] { cert, root });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, pin);
		return out.toByteArray();
	}

	private synchronized byte[] timestamp(TimeStampRequest request) throws Exception {
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.getPrivate(), tsa),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(tsa, root)));
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(serial++), new Date()).getEncoded();
	}

	/** A certificate signed by the root, valid from now for a year. */
	private X509Certificate certificate(X500Name subject, PublicKey key, BigInteger number,
			BasicConstraints constraints, ExtendedKeyUsage usage) throws Exception {
		Date now = new Date();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ROOT, number, now,
				new Date(now.getTime() + YEAR), subject, key)
				.addExtension(Extension.basicConstraints, true, constraints);
		if (usage != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, usage);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(
				new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
	}

	private static KeyPair newKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
