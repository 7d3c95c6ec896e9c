/*
 * Variant of the stamping parameters whose width and height are Integer and whose image can also
 * be supplied after construction, through setImage or createNames. Constructors take an image with
 * a position, a position only, a keyword only, or identity only. An image is buffered into memory
 * by getStream, and position comes from explicit corners or from a point expanded into a 200 by
 * 200 box.
 */
package yq.unitrust.signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import yq.unitrust.exception.StampException;
import yq.unitrust.signature.impl.CreateImgName;
import yq.unitrust.signature.impl.SignPosition;

public class SignInfo2 {
	private InputStream stamp;
	/**
	 * No default type here; it is whatever the constructor received.
	 */
	private SignTypes stampType;
	private String username;
	private String userNumber;
	private String email;

	private String keyword;
	/**
	 * Null unless createNames or the setters assign them.
	 */
	private Integer width;
	private Integer height;
	private SignPosition signPosition; // 签章位置

	/**
	 * 自定义签章位置(图片)
	 * 
	 * @param img
	 *            图片
	 * @param px
	 *            x
	 * @param py
	 *            y
	 * @param px2
	 *            x1
	 * @param py2
	 *            y1
	 * @param page
	 *            页码
	 */
	public void setImage(Object img, int px, int py, int px2, int py2, int page) {
		// The image is read first, so a StampException leaves the previous position in place.
		getStream(img);
		signPosition = new SignPosition(px, py, px2, py2);
		signPosition.setPage(page);
	}

	/**
	 * 自定义签章位置(图片)
	 * 
	 * @param img
	 *            图片
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param page
	 *            页码
	 */
	// x,y,x1,y1不能自动调整其位置，请注意不能越界哦！
	public SignInfo2(String username, String email, String userNumber,
			Integer x, Integer y, Integer x2, Integer y2, Integer page,
			Object img, SignTypes st) {
		// The image is read before any field is set, so an unreadable image aborts construction
		// with StampException, which is unchecked since it is not declared.
		this.getStream(img);
		this.signPosition = new SignPosition(x, y, x2, y2);
		this.signPosition.setPage(page);
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
	}

	/**
	 * 自定义签章位置(图片)
	 * 
	 * @param img
	 *            图片
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param page
	 *            页码
	 */
	public SignInfo2(String username, String email, String userNumber,
			Integer x, Integer y, Integer page, Object img, SignTypes st) {
		this.getStream(img);
		// x=300, y=400 becomes the box (200, 300)-(400, 500).
		this.signPosition = new SignPosition(x - 100, y - 100, x + 100, y + 100);
		this.signPosition.setPage(page);
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;

	}

	/**
	 * Leaves image, keyword and position null for a later setImage or createNames.
	 */
	public SignInfo2(String username, String email, String userNumber,
			SignTypes st) throws StampException {
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
	}

	/**
	 * Keyword-only form: no image and no position are set.
	 */
	public SignInfo2(String username, String email, String userNumber,
			String keyword, SignTypes st) {
		this.keyword = keyword;
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
	}

	// 普通签章构造函数（自动配置）
	public SignInfo2(String username, String email, String userNumber,
			Integer x, Integer y, Integer page, SignTypes st) {
		// Same 200 by 200 box as the image constructor but with no image; one can be added later
		// via createNames, or via setImage, which also replaces the position.
		this.signPosition = new SignPosition(x - 100, y - 100, x + 100, y + 100);
		this.signPosition.setPage(page);
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
	}

	// 根据姓名生成签章图片，宽度为0时按姓名长度计算尺寸
	public void createNames(String tmpPath, String name, int width, int height) {
		// Draws the name into an image file under tmpPath, then buffers that file into stamp.
		File img = CreateImgName.drawTranslucentStringPic(tmpPath, name);
		this.getStream(img);
		if (width != 0) {
			this.width = width;
			this.height = height;
		} else {
			// Width 0 sizes by name length and ignores height: a two-character name gives 200 by
			// 100.
			this.width = name.length() * 100;
			this.height = 100;
		}
	}

	public void setXY(int x, int y) {

	}

	/**
	 * 获得当前图片流
	 * 
	 * @param img
	 */
	private byte[] getStream(Object img) {
		try {
			byte[] byt = null;
			if (img instanceof String) {
				this.stamp = new FileInputStream((String) img);
			} else if (img instanceof File) {
				this.stamp = new FileInputStream((File) img);
			} else if (img instanceof InputStream) {
				this.stamp = (InputStream) img;
			}
			// Buffers the whole image and closes the source, even a caller's stream, then keeps an
			// in-memory copy as stamp.
			byt = stamp.readAllBytes();
			stamp.close();
			this.stamp = new ByteArrayInputStream(byt);
			return byt;
		} catch (IOException e) {
			// A missing or unreadable image maps to StampException code 3.
			throw new StampException("3", "找不到指定的签章图片");
		}
	}

	public SignPosition getSignPosition() {
		return signPosition;
	}

	public void setSignPosition(SignPosition signPosition) {
		this.signPosition = signPosition;
	}

	public InputStream getStamp() {
		return stamp;
	}

	public void setStamp(InputStream stamp) {
		this.stamp = stamp;
	}

	public SignTypes getStampType() {
		return stampType;
	}

	public void setStampType(SignTypes stampType) {
		this.stampType = stampType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

}
