/*
 * Checked exception; constructing it prints a PDF Stamper creation failure notice.
 */
package yq.unitrust.exception;

public class GenerateStamperExctption extends Exception {
	private static final long serialVersionUID = 2L;

	/**
	 * 构造函数
	 */
	public GenerateStamperExctption() {
		System.out.println("PDF Stamper对象生成失败！");
	}
}
