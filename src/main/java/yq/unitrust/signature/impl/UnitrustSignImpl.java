/*
 * Fetches a PKCS#12 certificate over HTTP, loads its key and chain, then signs PDFs: invisibly,
 * with a stamp in a box, at the first or every keyword hit, or as a seal cut across all pages; it
 * can also tile an image under every page. getCAcert and then initCAcertKey must run before any
 * signing call, because sign reads url, key and chain from those fields. Every signing path ends
 * in the private sign(PdfStamper, ...), which appends one revision holding a timestamped SHA-256
 * PKCS#7. Unreadable PDF or image input becomes a StampException with code 2 or 3.
 */
package yq.unitrust.signature.impl;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import yq.unitrust.exception.StampException;
import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.SignInfo;
import yq.unitrust.signature.SystemParam;
import yq.unitrust.signature.UnitrustSign;
import yq.unitrust.signature.WordPosition;

/**
 * 签章实现: 每次签名是一次增量(追加)签名, detached PKCS#7, SHA-256, 带时间戳
 */
public class UnitrustSignImpl implements UnitrustSign {
	/**
	 * Fixed length of the signature bytes written into /Contents; shorter encodings are
	 * zero-padded up to it.
	 */
	private static final int CONTENTS_SIZE = 16384;// 签名数据预留长度

	/**
	 * Also unlocks both the keystore and the key in initCAcertKey, and is sent as the pin form
	 * field.
	 */
	private String pin;// 证书拥有者id, 也是证书口令
	private String sd;// 证书主题
	private String code;// 流水号
	/**
	 * Set only after getCAcert succeeds; sign reuses it as the timestamp server address.
	 */
	private String url;// 证书与时间戳服务地址
	/**
	 * The raw response body of getCAcert, or the bytes handed to the certPfx overload.
	 */
	private byte[] pfx;// 个人证书(PKCS#12)
	/**
	 * key and chain stay null until initCAcertKey succeeds; sign needs both.
	 */
	private PrivateKey key;
	private Certificate[] chain;

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setSd(String sd) {
		this.sd = sd;
	}

	public void setCode(String signCretCode) {
		this.code = signCretCode;
	}

	/**
	 * 申请证书
	 * 
	 * @param url
	 *            证书服务地址
	 * @param email
	 *            邮箱
	 */
	public void getCAcert(String url, String email) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(SystemParam.timeout);
		conn.setReadTimeout(SystemParam.timeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// encode sends a null field as an empty value.
		String form = "pin=" + encode(pin) + "&sd=" + encode(sd) + "&code="
				+ encode(code) + "&email=" + encode(email);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(form.getBytes("UTF-8"));
		}
		// Any status other than 200 throws an IOException naming the status and leaves pfx and url
		// unchanged; an empty sd answered with 400 gives a message containing 400.
		if (conn.getResponseCode() != 200) {
			throw new IOException("证书申请失败: " + conn.getResponseCode());
		}
		try (InputStream is = conn.getInputStream()) {
			// The whole body is kept as the certificate, unparsed until initCAcertKey.
			pfx = is.readAllBytes();
		}
		this.url = url;
	}

	private static String encode(String value) throws IOException {
		// StringUtils.defaultString turns null into "", so a missing value is sent empty rather
		// than as "null".
		return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
	}

	/**
	 * 读取证书私钥与证书链
	 * 
	 * @param alias
	 *            证书主题
	 */
	public void initCAcertKey(String alias) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
			ks.load(new ByteArrayInputStream(pfx), pin.toCharArray());
			// The alias picks the entry, and the same pin serves as the key password.
			key = (PrivateKey) ks.getKey(alias, pin.toCharArray());
			chain = ks.getCertificateChain(alias);
		} catch (Exception e) {
			// Any failure here, including a null pfx or pin, is reported as code 1.
			throw new StampException("1", "证书读取失败");
		}
	}

	public byte[] getPfxLength() {
		return pfx;
	}

	public int CAcertSign(InputStream input, OutputStream output, SignPosition sp) {
		Rectangle rect = null;
		// 空矩形为不可见签名
		if (sp.getX() != sp.getX2() && sp.getY() != sp.getY2()) {
			rect = new Rectangle(sp.getX(), sp.getY(), sp.getX2(), sp.getY2());
		}
		sign(read(input), output, rect, sp.getPage(), null, false);
		return 1;
	}

	public int stampSign(InputStream input, OutputStream output,
			InputStream stamp, SignPosition sp) {
		// Opaque: the box is filled white before the image is drawn.
		return stamp(input, output, stamp, sp, true);
	}

	public int stampSignSetAlpha(InputStream input, OutputStream output,
			InputStream stamp, SignPosition sp) {
		// Transparent: the image is multiplied onto the page content.
		return stamp(input, output, stamp, sp, false);
	}

	private int stamp(InputStream input, OutputStream output,
			InputStream stamp, SignPosition sp, boolean opaque) {
		PdfReader reader = read(input);
		// The box from sp is used as given, on sp's page.
		sign(reader, output, new Rectangle(sp.getX(), sp.getY(), sp.getX2(),
				sp.getY2()), sp.getPage(), image(stamp), opaque);
		return 1;
	}

	/**
	 * 骑缝章: 200*200的印章按页数竖切, 第i片贴在第i页右边缘的垂直居中处, 再加一个不可见签名
	 */
	public int qifengzhang(InputStream input, OutputStream output,
			InputStream stamp) {
		PdfReader reader = read(input);
		Image img = image(stamp);
		int pages = reader.getNumberOfPages();
		// Strip width splits the 200 point seal evenly, e.g. 3 pages give strips 66.67 wide.
		float w = 200f / pages;
		try {
			// Append mode keeps earlier signatures valid; the strips and the signature land in one
			// revision.
			PdfStamper stamper = PdfStamper.createSignature(reader, output, '\0', null, true);
			for (int i = 1; i <= pages; i++) {
				Rectangle box = reader.getPageSize(i);
				PdfContentByte over = stamper.getOverContent(i);
				PdfTemplate slice = over.createTemplate(w, 200);
				// The full 200 by 200 image is shifted left by (i - 1) strip widths, so the
				// strip-sized template clips it to the i-th slice.
				slice.addImage(img, 200, 0, 0, 200, -(i - 1) * w, 0);
				// Flush with the right page edge and centred vertically: the page middle minus
				// half of 200.
				over.addTemplate(slice, box.getRight() - w,
						(box.getBottom() + box.getTop()) / 2 - 100);
			}
			// A null rect makes the signature invisible, so the page argument 0 is not used.
			sign(stamper, null, 0, null, false);
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
		return 1;
	}

	public int stampSignByKeyword(InputStream input, OutputStream output,
			SignInfo signInfo) {
		return keyword(input, output, signInfo.getStamp(), true,
				signInfo.getWidth(), signInfo.getHeight(), signInfo.getKeyword());
	}

	public int stampSignByKeyword(InputStream input, OutputStream output,
			InputStream stamp, String keyword) {
		// Without a SignInfo the stamp is 200 by 200 at the first hit.
		return keyword(input, output, stamp, true, 200, 200, keyword);
	}

	public int stampSignByKeyword(InputStream input, String path,
			OutputStream output, InputStream stamp, String keyword) {
		// The path variants stamp every hit, using path as a scratch file.
		return keyword(input, path, output, stamp, true, keyword);
	}

	public int stampSignByKeywordSetAlpha(InputStream input,
			OutputStream output, SignInfo signInfo) {
		return keyword(input, output, signInfo.getStamp(), false,
				signInfo.getWidth(), signInfo.getHeight(), signInfo.getKeyword());
	}

	public int stampSignByKeywordSetAlpha(InputStream input,
			OutputStream output, InputStream stamp, String keyword) {
		return keyword(input, output, stamp, false, 200, 200, keyword);
	}

	public int stampSignByKeywordSetAlpha(InputStream input, String path,
			OutputStream output, InputStream stamp, String keyword) {
		return keyword(input, path, output, stamp, false, keyword);
	}

	public int stampSignByAllKeyword(InputStream input, String path,
			InputStream stamp, Boolean opaque, Integer width, Integer height,
			final String keyword) {
		PdfReader reader = read(input);
		Image img = image(stamp);
		// Hits are looked up once in the input document, and every later revision reuses those
		// coordinates.
		List<int[]> found = ((WordPosition) SignFactory.build("WordPosition"))
				.getKeyWords(reader, keyword);
		if (found.isEmpty()) {
			// No hit fails with code 4 before anything is written.
			throw new StampException("4", "找不到指定的关键字");
		}
		// 每个关键字一次签名, 写入path后再读出做下一次
		try {
			for (int[] p : found) {
				// Each pass rewrites path whole, and the re-read makes the next signature append
				// to a document that already holds the previous one, so N hits give N revisions.
				try (OutputStream output = new FileOutputStream(path)) {
					sign(reader, output, box(p, width, height), p[0], img, opaque);
				}
				reader = new PdfReader(Files.readAllBytes(new File(path).toPath()));
			}
		} catch (IOException e) {
			throw new ExceptionConverter(e);
		}
		// Returns the number of signatures; the signed document is left in path.
		return found.size();
	}

	public int stampSignByAllKeyword(InputStream input, byte[] certPfx,
			String path, InputStream stamp, Boolean opaque, Integer width,
			Integer height, final String keyword) {
		// Replaces the stored certificate, then reloads key and chain with sd as alias before
		// signing.
		this.pfx = certPfx;
		initCAcertKey(sd);
		return stampSignByAllKeyword(input, path, stamp, opaque, width, height, keyword);
	}

	/**
	 * 全部关键字盖章, 结果写到output, 删除path文件
	 */
	private int keyword(InputStream input, String path, OutputStream output,
			InputStream stamp, boolean opaque, String keyword) {
		int n = stampSignByAllKeyword(input, path, stamp, opaque, 200, 200, keyword);
		File file = new File(path);
		try {
			// Copies the finished scratch file to output; the result of delete is ignored.
			Files.copy(file.toPath(), output);
		} catch (IOException e) {
			throw new ExceptionConverter(e);
		}
		file.delete();
		return n;
	}

	/**
	 * 第一个关键字处盖章
	 */
	private int keyword(InputStream input, OutputStream output,
			InputStream stamp, boolean opaque, int width, int height,
			String keyword) {
		PdfReader reader = read(input);
		Image img = image(stamp);
		int[] p = ((WordPosition) SignFactory.build("WordPosition"))
				.getKeyWordsFirst(reader, keyword);
		if (p == null) {
			throw new StampException("4", "找不到指定的关键字");
		}
		sign(reader, output, box(p, width, height), p[0], img, opaque);
		return 1;
	}

	/**
	 * 以关键字位置为中心的印章矩形
	 */
	private static Rectangle box(int[] p, int width, int height) {
		// A hit {1, 177, 703} with 200 by 200 gives (77, 603)-(277, 803).
		return new Rectangle(p[1] - width / 2f, p[2] - height / 2f, p[1]
				+ width / 2f, p[2] + height / 2f);
	}

	public int watermarkAllPage(String inputPath, String outputPath,
			String stampPath, int xTols, int yTols, float w, float h)
			throws StampException, Exception {
		// Resources open in order, so a missing PDF (code 2) or image (code 3) fails before
		// outputPath is created, and all streams close either way.
		try (InputStream input = open(inputPath, "2", "找不到指定的PDF文件");
				InputStream stamp = open(stampPath, "3", "找不到指定的签章图片");
				OutputStream output = new FileOutputStream(outputPath)) {
			return watermarkAllPage(input, output, stamp, xTols, yTols, w, h);
		}
	}

	public int watermarkAllPage(String inputPath, String outputPath,
			String stampPath, int xTols, int yTols) throws StampException,
			Exception {
		try (InputStream input = open(inputPath, "2", "找不到指定的PDF文件");
				InputStream stamp = open(stampPath, "3", "找不到指定的签章图片");
				OutputStream output = new FileOutputStream(outputPath)) {
			return watermarkAllPage(input, output, stamp, xTols, yTols);
		}
	}

	public int watermarkAllPage(InputStream input, OutputStream output,
			InputStream stamp, int xTols, int yTols) {
		PdfReader reader = read(input);
		Image img = image(stamp);
		// The tile size is the image's scaled size, so each tile is drawn at the image's own size.
		return watermark(reader, output, img, xTols, yTols,
				img.getScaledWidth(), img.getScaledHeight());
	}

	public int watermarkAllPage(InputStream input, OutputStream output,
			InputStream stamp, int xTols, int yTols, float w, float h) {
		PdfReader reader = read(input);
		return watermark(reader, output, image(stamp), xTols, yTols, w, h);
	}

	/**
	 * 在每页内容下面平铺w*h的图片, 网格以(xTols, yTols)为基准
	 */
	private int watermark(PdfReader reader, OutputStream output, Image img,
			int xTols, int yTols, float w, float h) {
		int pages = reader.getNumberOfPages();
		try {
			// An ordinary stamper, not a signature, and under content places the tiles behind the
			// page text.
			PdfStamper stamper = new PdfStamper(reader, output);
			for (int i = 1; i <= pages; i++) {
				Rectangle box = reader.getPageSize(i);
				PdfContentByte under = stamper.getUnderContent(i);
				// x0 steps back from xTols by whole tiles to the last grid point at or left of the
				// page edge: xTols 10, left 0, w 100 gives 10 - ceil(0.1) * 100 = -90, then 7
				// tiles span 595 points.
				float x0 = xTols - (float) Math.ceil((xTols - box.getLeft()) / w) * w;
				float y0 = yTols - (float) Math.ceil((yTols - box.getBottom()) / h) * h;
				for (float x = x0; x < box.getRight(); x += w) {
					for (float y = y0; y < box.getTop(); y += h) {
						under.addImage(img, w, 0, 0, h, x, y);
					}
				}
			}
			// Closing writes the output; the page count is returned.
			stamper.close();
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
		return pages;
	}

	private static InputStream open(String path, String code, String message) {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			throw new StampException(code, message);
		}
	}

	private static PdfReader read(InputStream input) {
		try {
			// Any parse failure, whatever its cause, is reported as code 2.
			return new PdfReader(input);
		} catch (Exception e) {
			throw new StampException("2", "找不到指定的PDF文件");
		}
	}

	private static Image image(InputStream stamp) {
		try {
			// The whole stream is read, so a stream whose available() is short still yields the
			// full image; failure is code 3.
			return Image.getInstance(stamp.readAllBytes());
		} catch (Exception e) {
			throw new StampException("3", "找不到指定的签章图片");
		}
	}

	private void sign(PdfReader reader, OutputStream output, Rectangle rect,
			int page, Image img, boolean opaque) {
		try {
			// Append mode ('\0', no temp file, true) adds a revision and keeps earlier signatures
			// valid; checked exceptions are rethrown unchecked.
			sign(PdfStamper.createSignature(reader, output, '\0', null, true),
					rect, page, img, opaque);
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}

	/**
	 * 一次签名: rect为空时不可见; img为空时用文字外观, 否则印章铺满rect(opaque时不透明)
	 */
	private void sign(PdfStamper stamper, Rectangle rect, int page, Image img,
			boolean opaque) throws Exception {
		PdfSignatureAppearance sap = stamper.getSignatureAppearance();
		// One Calendar feeds the appearance date, the dictionary date and the signed attributes,
		// so all three agree.
		Calendar cal = Calendar.getInstance();
		sap.setSignDate(cal);
		// Only the chain goes in here; the key is used later by PdfPKCS7, which builds the
		// signature outside the appearance.
		sap.setCrypto(null, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		sap.setAcro6Layers(true);
		if (rect != null) {
			sap.setVisibleSignature(rect, page, null);
		}
		// An image is drawn only on a visible box; otherwise layer 2 keeps its default text
		// appearance.
		if (rect != null && img != null) {
			PdfTemplate n2 = sap.getLayer(2);
			if (opaque) {
				// A white rectangle the size of rect hides the page beneath; the multiply blend
				// instead lets page text show through.
				n2.setColorFill(Color.WHITE);
				n2.rectangle(0, 0, rect.getWidth(), rect.getHeight());
				n2.fill();
			} else {
				PdfGState gs = new PdfGState();
				gs.setBlendMode(PdfGState.BM_MULTIPLY);
				n2.setGState(gs);
			}
			// The image is stretched to fill rect exactly, without keeping its aspect ratio.
			n2.addImage(img, rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
		}
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
				PdfName.ADBE_PKCS7_DETACHED);
		dic.setDate(new PdfDate(cal));
		sap.setCryptoDictionary(dic);
		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// Hex encoding doubles the bytes and the angle brackets add 2 characters.
		exc.put(PdfName.CONTENTS, CONTENTS_SIZE * 2 + 2);
		// preClose fixes the layout and byte ranges; everything but /Contents is hashed next.
		sap.preClose(exc);

		PdfPKCS7 sgn = new PdfPKCS7(key, chain, null, "SHA-256", null, false);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(
				sap.getRangeStream().readAllBytes());
		// The authenticated attributes, built over this hash and date, are what the private key
		// signs.
		byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null);
		sgn.update(sh, 0, sh.length);
		// The timestamp server is the same url as the certificate service.
		TSAClientBouncyCastle tsa = new TSAClientBouncyCastle(url);
		tsa.setDigestName("SHA-256");
		byte[] encoded = sgn.getEncodedPKCS7(hash, cal, tsa, null);
		// Zero padding makes the hex string fill exactly the space preClose reserved.
		byte[] contents = new byte[CONTENTS_SIZE];
		System.arraycopy(encoded, 0, contents, 0, encoded.length);
		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
		sap.close(dic2);
	}
}
