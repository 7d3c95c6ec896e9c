/*
 * Holds the data for one stamping operation: signer identity, stamp image, stamp type, keyword and
 * target position. Each constructor that takes an image reads it fully into memory through
 * getStream, so getStamp returns an in-memory stream rather than the source. Position comes either
 * as a default, as a center point expanded to a box, or as explicit corners.
 */
package yq.unitrust.signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import yq.unitrust.exception.StampException;
import yq.unitrust.signature.impl.SignPosition;

public class SignInfo {
	private InputStream stamp;

	/**
	 * Stays NORMAL only for the first constructor; the others overwrite it with the argument,
	 * which may be null.
	 */
	private SignTypes stampType = SignTypes.NORMAL;

	private String username;

	private String userNumber;

	private String email;

	private String keyword;

	/**
	 * Null until setAllKeyword is called.
	 */
	private Boolean allKeyword;// 定义是否获取全部关键字

	/**
	 * Stay 0 unless setWH or the individual setters are used.
	 */
	private int width;

	private int height;

	private SignPosition signPosition; // 签章位置

	// 关键字
	public SignInfo(String username, String email, String userNumber) {
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;

		// 默认签章位置
		this.signPosition = new SignPosition(0, 0);
	}

	/**
	 * 构造函数
	 * 
	 * @param img
	 *            需要加入的水印图片
	 * @param username
	 *            用户名
	 * @param userNumber
	 *            用户ID
	 * @param email
	 *            邮箱
	 * @param keyword
	 *            关键字
	 * @param st
	 *            水印类型
	 */
	public SignInfo(String username, String email, String userNumber,
			Object img, String keyword, SignTypes st) throws StampException {
		// This constructor sets no position, so getSignPosition returns null until setSignPosition
		// is called.
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
		this.keyword = keyword;
		this.getStream(img);
	}

	/**
	 * 普通签章构造函数（自动配置）
	 * 
	 * @param username
	 *            用户名
	 * @param email
	 *            邮件
	 * @param px
	 *            x轴位置
	 * @param py
	 *            y轴位置
	 * @param page
	 *            页码
	 * @param img
	 *            加入的水印图片
	 * @param st
	 *            水印类型
	 */
	public SignInfo(String username, String email, String userNumber,
			Integer px, Integer py, Integer page, Object img, SignTypes st)
			throws StampException {
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
		this.getStream(img);
		// Builds a 200 by 200 box centered on the point: px=300, py=400 gives corners (200, 300)
		// and (400, 500).
		this.signPosition = new SignPosition(px-100, py-100, px+100, py+100);
		this.signPosition.setPage(page);
	}

	public SignInfo(String username, String email, String userNumber,
			Integer px, Integer py, Integer px2, Integer py2, Integer page,
			Object img, SignTypes st) throws StampException {
		this.stampType = st;
		this.username = username;
		this.userNumber = userNumber;
		this.email = email;
		this.getStream(img);
		// Corners are used exactly as given, with no adjustment.
		this.signPosition = new SignPosition(px, py, px2, py2);
		this.signPosition.setPage(page);
	}

	/**
	 * Sets both dimensions together; none of the constructors set them.
	 */
	public void setWH(int width, int height) {
		this.width = width;
		this.height = height;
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
			// Reads the whole source and closes it, including a stream the caller passed in, then
			// keeps the bytes in a ByteArrayInputStream so no file handle stays open.
			byt = stamp.readAllBytes();
			stamp.close();
			this.stamp = new ByteArrayInputStream(byt);
			return byt;
		} catch (IOException e) {
			// Any read failure, including a missing file, becomes StampException with code 3.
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

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Boolean getAllKeyword() {
		return allKeyword;
	}

	public void setAllKeyword(Boolean allKeyword) {
		this.allKeyword = allKeyword;
	}
}
