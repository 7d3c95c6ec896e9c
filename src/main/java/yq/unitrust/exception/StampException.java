/*
 * Unchecked exception that carries a string code beside its message; getCode returns the code
 * given to the constructor.
 */
package yq.unitrust.exception;

/**
 * 签章异常: code 1 参数错误, 2 找不到PDF, 3 找不到签章图片, 4 找不到关键字
 */
public class StampException extends RuntimeException {
	private static final long serialVersionUID = 3L;

	private String code;

	public StampException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
