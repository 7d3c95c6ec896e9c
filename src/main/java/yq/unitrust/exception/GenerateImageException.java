/*
 * Checked exception; constructing it prints an image-generation failure notice.
 */
package yq.unitrust.exception;

public class GenerateImageException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public GenerateImageException() {
		System.out.println("图片生成失败！");
	}
}
