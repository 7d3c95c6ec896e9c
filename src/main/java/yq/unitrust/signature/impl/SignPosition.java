/*
 * Holds a signing rectangle in PDF points plus a page number, which stays 1 unless setPage is
 * called.
 */
package yq.unitrust.signature.impl;

/**
 * 签章位置: pdf坐标系下的矩形(x, y)-(x2, y2)与页码
 */
public class SignPosition {
	private int x;
	private int y;
	private int x2;
	private int y2;
	private Integer page = 1;

	/**
	 * 空矩形(不可见签名)
	 */
	public SignPosition(int x, int y) {
		// A single point gives a zero-size rectangle, which CAcertSign turns into an invisible
		// signature.
		this(x, y, x, y);
	}

	public SignPosition(int x, int y, int x2, int y2) {
		this.x = x;
		this.y = y;
		this.x2 = x2;
		this.y2 = y2;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}
}
