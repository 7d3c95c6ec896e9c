/*
 * Runs YiQianClient jobs end to end against a CertificateService on a free port, using PDFs built
 * in memory with one text page per string and a 40 by 40 PNG in a temporary directory. Most tests
 * queue preSign calls, run execute once and pass the result to signatures, which checks that
 * revisions run 1 to n in signing order, each verifies, the last covers the whole file and the
 * client reports success. SystemParam fields are static and some tests change them, so client sets
 * url again each time.
 */
package yq.unitrust.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import ca.CertificateService;
import yq.unitrust.exception.StampException;
import yq.unitrust.signature.impl.CreateImgName;

/**
 * The client's jobs, run against the certificate service stand-in on a free port.
 */
public class YiQianClientTest {
	private static HttpServer service;
	private static String url;
	private static File dir;
	private static String image;// 红色方块png

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; url is built from the port actually bound.
		service = CertificateService.start(0);
		url = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
		dir = Files.createTempDirectory("yiqian").toFile();
		// The 40 pixel size is what makes the unsized watermark tiles 40 points in
		// watermarkTilesEveryPage.
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		red.getGraphics().setColor(Color.RED);
		red.getGraphics().fillRect(0, 0, 40, 40);
		image = new File(dir, "stamp.png").getPath();
		ImageIO.write(red, "png", new File(image));
	}

	@AfterClass
	public static void stop() {
		service.stop(0);
	}

	private static YiQianClient client(byte[] pdf) {
		YiQianClient client = new YiQianClient();
		SystemParam.url = url;
		client.setPdf(new ByteArrayInputStream(pdf));
		return client;
	}

	/** A4 pages, each with its text at (100, 700) in Helvetica 12. */
	static byte[] pdf(String... pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(doc, out);
		doc.open();
		for (String text : pages) {
			doc.newPage();
			PdfContentByte cb = writer.getDirectContent();
			cb.beginText();
			cb.setFontAndSize(BaseFont.createFont(), 12);
			cb.setTextMatrix(100, 700);
			cb.showText(text);
			cb.endText();
		}
		doc.close();
		return out.toByteArray();
	}

	private static ByteArrayInputStream stream() throws Exception {
		return new ByteArrayInputStream(Files.readAllBytes(new File(image).toPath()));
	}

	/** Signature boxes in signing order: {page, llx, lly, urx, ury}; each covers the one before. */
	private static List<float[]> signatures(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		AcroFields af = reader.getAcroFields();
		List<String> names = new ArrayList<String>(af.getSignatureTypes().keySet());
		// Each signature appends one revision, so revision order is signing order.
		names.sort((a, b) -> af.getRevision(a) - af.getRevision(b));
		List<float[]> boxes = new ArrayList<float[]>();
		for (int i = 0; i < names.size(); i++) {
			// Revisions must run 1..n without gaps, so every signature sits in its own revision.
			assertEquals(i + 1, af.getRevision(names.get(i)));
			assertTrue(af.verifySignature(names.get(i)).verify());
			// Gives {page, llx, lly, urx, ury} for the field's widget.
			boxes.add(af.getFieldPositions(names.get(i)));
		}
		// Only the last signature is checked for covering the whole file.
		assertTrue(af.signatureCoversWholeDocument(names.get(names.size() - 1)));
		// The client's String result must equal the success message exactly.
		assertEquals("签名验证通过", new YiQianClient().validateSignatures(new ByteArrayInputStream(pdf)));
		return boxes;
	}

	@Test
	public void certificateSignatureIsInvisibleAndTimestamped() throws Exception {
		YiQianClient client = client(pdf("contract"));
		client.preSign("Alice", "alice@example.com", "110101199001011234");
		List<float[]> boxes = signatures(client.execute());
		assertEquals(1, boxes.size());
		// Zero height means the signature is invisible.
		assertEquals(0, boxes.get(0)[3] - boxes.get(0)[1], 0.01);
	}

	@Test
	public void stampsAtPointsAndBoxesQueuedInOneExecute() throws Exception {
		YiQianClient client = client(pdf("one", "two"));
		// Point stamps are centred on the point: a generated two-character name image is 200 by
		// 100, so (300, 500) gives (200, 450)-(400, 550), while a file or stream image gives 200
		// by 200.
		client.preSign("张三", "a@example.com", "1", 300, 500, 1, SignTypes.SIGN);
		client.preSign("李四", "b@example.com", "2", 300, 500, 2, image, SignTypes.LUC);
		client.preSign("王五", "c@example.com", "3", 200, 300, 2, stream(), SignTypes.SIGN_FG);
		// Boxes given as two corners are used as they stand.
		client.preSign("赵六", "d@example.com", "4", 50, 60, 150, 110, 1, SignTypes.SIGN_FG);
		client.preSign("钱七", "e@example.com", "5", 50, 60, 150, 110, 2, image, SignTypes.SIGN);
		client.preSign("孙八", "f@example.com", "6", 10, 20, 30, 40, 1, stream(), SignTypes.LUC);
		byte[] signed = client.execute();
		// SIGN and LUC stamps are drawn transparent (multiplied onto the page), SIGN_FG ones opaque
		assertEquals(4, new String(signed, "ISO-8859-1").split("/BM/Multiply").length - 1);
		List<float[]> boxes = signatures(signed);
		assertArrayEquals(new float[] { 1, 200, 450, 400, 550 }, boxes.get(0), 0.01f);
		assertArrayEquals(new float[] { 2, 200, 400, 400, 600 }, boxes.get(1), 0.01f);
		assertArrayEquals(new float[] { 2, 100, 200, 300, 400 }, boxes.get(2), 0.01f);
		assertArrayEquals(new float[] { 1, 50, 60, 150, 110 }, boxes.get(3), 0.01f);
		assertArrayEquals(new float[] { 2, 50, 60, 150, 110 }, boxes.get(4), 0.01f);
		assertArrayEquals(new float[] { 1, 10, 20, 30, 40 }, boxes.get(5), 0.01f);
	}

	@Test
	public void stampImageIsReadWholeFromAStreamThatReportsOnlyItsFirstPart() throws Exception {
		// The PNG is split after 10 bytes; both SignInfo and SignInfo2 must still hand back every
		// byte from getStamp.
		byte[] png = Files.readAllBytes(new File(image).toPath());
		// available() of a SequenceInputStream counts only the stream it is reading now
		assertArrayEquals(png, new SignInfo("a", "b", "c", 1, 1, 2, 2, 1, new SequenceInputStream(
				new ByteArrayInputStream(png, 0, 10), new ByteArrayInputStream(png, 10, png.length - 10)), SignTypes.SIGN).getStamp().readAllBytes());
		assertArrayEquals(png, new SignInfo2("a", "b", "c", 1, 1, 2, 2, 1, new SequenceInputStream(
				new ByteArrayInputStream(png, 0, 10), new ByteArrayInputStream(png, 10, png.length - 10)), SignTypes.SIGN).getStamp().readAllBytes());
	}

	@Test
	public void crossPageSealAndReuseAfterSetTmpPath() throws Exception {
		YiQianClient client = client(pdf("1", "2", "3"));
		client.preSign("骑缝", "a@example.com", "1", 0, 0, 1, image, SignTypes.QFZ);
		byte[] sealed = client.execute();
		// Three pages give one invisible signature plus a drawn strip on each page, seen as the Do
		// operator in every page's content.
		assertEquals(1, signatures(sealed).size());
		for (int page = 1; page <= 3; page++) {
			assertTrue(new String(new PdfReader(sealed).getPageContent(page), "ISO-8859-1").contains("Do"));
		}
		// The same client is reused after setTmpPath and a new setPdf; the second execute appends
		// a second revision to the sealed bytes.
		client.setTmpPath("again");
		SystemParam.url = url;
		client.setPdf(new ByteArrayInputStream(sealed));
		client.preSign("复用", "a@example.com", "1", 300, 300, 1, SignTypes.SIGN);
		assertEquals(2, signatures(client.execute()).size());
	}

	@Test
	public void keywordStampsLandOnTheKeyword() throws Exception {
		YiQianClient client = client(pdf("Party A: SIGNHERE", "Party B: SIGNHERE"));
		client.preSign("张三", "a@example.com", "1", "SIGNHERE", false, SignTypes.SIGN);
		client.preSign("李四", "b@example.com", "2", 60, 40, "SIGNHERE", true, SignTypes.SIGN_FG);
		client.preSign("王五", "c@example.com", "3", image, "SIGNHERE", true, SignTypes.LUC);
		client.preSign("赵六", "d@example.com", "4", stream(), "SIGNHERE", false, SignTypes.SIGN_FG);
		client.preSign("钱七", "e@example.com", "5", 80, 80, image, "SIGNHERE", false, SignTypes.LUC);
		client.preSign("孙八", "f@example.com", "6", 80, 80, stream(), "SIGNHERE", true, SignTypes.SIGN);
		List<float[]> boxes = signatures(client.execute());
		// false stamps the first hit only, and true stamps every hit, one per page here, so the
		// six entries give 1 + 2 + 2 + 1 + 1 + 2 = 9 signatures.
		assertEquals(1 + 2 + 2 + 1 + 1 + 2, boxes.size());
		// SIGNHERE in Helvetica 12: x from 146 to 208.7, ascent 8.6 and descent 2.5 about baseline 700
		List<Float> pages = new ArrayList<Float>();
		for (float[] box : boxes) {
			pages.add(box[0]);
			// 177 is (146 + 208.7) / 2, and 703 is 700 plus half of ascent minus descent.
			assertEquals(177, (box[1] + box[3]) / 2, 1);
			assertEquals(703, (box[2] + box[4]) / 2, 1);
		}
		// Each of the three true entries adds exactly one box on page 2.
		assertEquals(3, Collections.frequency(pages, 2f));
		// boxes.get(1) is the second entry's first hit at its given 60 width; boxes.get(3) is the
		// third entry's first hit, 200 wide when no size is given.
		assertEquals(60, boxes.get(1)[3] - boxes.get(1)[1], 0.01);
		assertEquals(200, boxes.get(3)[3] - boxes.get(3)[1], 0.01);
	}

	@Test
	public void nameImageIs100PerCharacterBy100() throws Exception {
		YiQianClient client = new YiQianClient();
		BufferedImage name = ImageIO.read(CreateImgName.drawTranslucentStringPic(client.getTmpPath(), "张三丰"));
		assertEquals(300, name.getWidth());
		assertEquals(100, name.getHeight());
		// The top byte is alpha, and 0 means the corner is transparent.
		assertEquals(0, name.getRGB(0, 0) >>> 24);
	}

	@Test
	public void missingPdfImageKeywordOrCertificateFail() throws Exception {
		YiQianClient client = new YiQianClient();
		// Code 2 comes from setPdf and code 3 from preSign, but code 4 only from execute, when the
		// keyword search runs.
		assertCode("2", () -> client.setPdf(new File(dir, "none.pdf").getPath()));
		assertCode("3", () -> client.preSign("a", "b", "c", 1, 1, 1, dir + "/none.png", SignTypes.SIGN));
		YiQianClient other = client(pdf("no key word"));
		other.preSign("张三", "a@example.com", "1", "SIGNHERE", false, SignTypes.SIGN);
		assertCode("4", () -> other.execute());
		YiQianClient refused = client(pdf("x"));
		// An empty sd makes the service answer 400, which getCAcert reports as an IOException
		// naming the status.
		SystemParam.sd = "";
		refused.preSign("张三", "a@example.com", "1");
		try {
			refused.execute();
			fail("the service gives no certificate without sd");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("400"));
		}
	}

	@Test
	public void changedByteInSignedRangeFailsValidation() throws Exception {
		YiQianClient client = client(pdf("contract"));
		client.preSign("张三", "a@example.com", "1", 300, 500, 1, SignTypes.SIGN);
		byte[] signed = client.execute();
		String text = new String(signed, "ISO-8859-1");
		// Flipping the low bit of the character after "OpenPDF", which lies inside the signed byte
		// range, must make validation return a string starting "error:".
		signed[text.indexOf("OpenPDF") + 1] ^= 1;
		assertTrue(client.validateSignatures(new ByteArrayInputStream(signed)).startsWith("error:"));
	}

	@Test
	public void watermarkTilesEveryPage() throws Exception {
		File src = new File(dir, "src.pdf");
		Files.write(src.toPath(), pdf("one", "two"));
		YiQianClient client = new YiQianClient();
		// Covers file paths and streams, each with and without an explicit tile size.
		client.watermarkAllPage(src.getPath(), dir + "/a.pdf", image, 0, 0);
		client.watermarkAllPage(src.getPath(), dir + "/b.pdf", image, 10, 10, 100f, 100f);
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		client.watermarkAllPage(new ByteArrayInputStream(pdf("one", "two")), c, stream(), 0, 0);
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		client.watermarkAllPage(new ByteArrayInputStream(pdf("one", "two")), d, stream(), 0, 0, 300f, 421f);
		// A4 is 595 by 842: 40 pt tiles from (0, 0) make 15 by 22, 100 pt tiles from (10, 10) 7 by 10
		int[] tiles = { 15 * 22, 7 * 10, 15 * 22, 2 * 2 };
		byte[][] results = { Files.readAllBytes(new File(dir, "a.pdf").toPath()),
				Files.readAllBytes(new File(dir, "b.pdf").toPath()), c.toByteArray(), d.toByteArray() };
		for (int i = 0; i < 4; i++) {
			PdfReader reader = new PdfReader(results[i]);
			assertEquals(2, reader.getNumberOfPages());
			for (int page = 1; page <= 2; page++) {
				String content = new String(reader.getPageContent(page), "ISO-8859-1");
				// Each tile is one XObject draw, so the " Do" count per page equals the tile
				// count.
				assertEquals(tiles[i], content.split(" Do").length - 1);
			}
		}
	}

	/**
	 * Lets the lambdas throw checked exceptions, which Runnable cannot.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Fails when nothing is thrown or the code differs; exceptions other than StampException
	 * propagate.
	 */
	static void assertCode(String code, Call call) throws Exception {
		try {
			call.run();
			fail("no StampException " + code);
		} catch (StampException e) {
			assertEquals(code, e.getCode());
		}
	}
}
