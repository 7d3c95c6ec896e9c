package yq.unitrust.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import yq.unitrust.exception.StampException;
import yq.unitrust.signature.impl.SignPosition;

/**
 * Signing and stamping operations on PDF streams. Most of them return an int result whose meaning
 * is set by the implementation.
 */
public interface UnitrustSign {
	/**
	 * CA证书盖普通章
	 * 
	 * @param input
	 * @param output
	 * @param sp
	 *            签章位置
	 * @throws StampException
	 */
	int CAcertSign(InputStream input, OutputStream output, SignPosition sp)
			throws StampException;

	/**
	 * 用旗下印章盖普通章
	 * 
	 * @param input
	 * @param output
	 * @param stamp
	 *            印章
	 * @param sp
	 *            签章位置
	 * @throws StampException
	 */
	int stampSign(InputStream input, OutputStream output, InputStream stamp,
			SignPosition sp) throws StampException;

	/**
	 * The counterpart of stampSign, taking the same parameters.
	 */
	int stampSignSetAlpha(InputStream input, OutputStream output,
			InputStream stamp, SignPosition sp) throws StampException;

	/**
	 * 旗封章
	 * 
	 * @param input
	 * @param output
	 * @param stamp
	 */
	int qifengzhang(InputStream input, OutputStream output, InputStream stamp);

	/**
	 * 参数 设置PIN口令
	 * 
	 * @param pin
	 *            Pin码
	 */
	void setPin(String pin);

	/**
	 * Counterpart of setPin for the sd value.
	 */
	void setSd(String sd);

	/**
	 * Declares IOException for failures while handling url and email.
	 */
	void getCAcert(String url, String email) throws IOException;

	void initCAcertKey(String alias);

	/**
	 * 定关键字获取全部
	 * @param input
	 * @param output
	 * @param signInfo 签章对象
	 * @throws StampException
	 */
	int stampSignByKeyword(InputStream input, OutputStream output,
			SignInfo signInfo) throws StampException;

	/**
	 * 定关键字
	 * @param input
	 * @param output
	 * @param stamp 印章
	 * @param keyword 关键字
	 * @throws StampException
	 */
	int stampSignByKeyword(InputStream input, OutputStream output,
			InputStream stamp, String keyword) throws StampException;

	/**
	 * 根据多关键字盖章
	 * @param input
	 * @param path
	 * @param output
	 * @param stamp 印章
	 * @param keyword 关键字
	 * @throws StampException
	 */
	int stampSignByKeyword(InputStream input, String path, OutputStream output,
			InputStream stamp, String keyword) throws StampException;

	/**
	 * The SetAlpha counterparts of the three stampSignByKeyword overloads, with matching
	 * parameters.
	 */
	int stampSignByKeywordSetAlpha(InputStream input, OutputStream output,
			SignInfo signInfo) throws StampException;

	int stampSignByKeywordSetAlpha(InputStream input, OutputStream output,
			InputStream stamp, String keyword) throws StampException;

	int stampSignByKeywordSetAlpha(InputStream input, String path,
			OutputStream output, InputStream stamp, String keyword)
			throws StampException;

	/**
	 * 给全部页面加入水印
	 * 
	 * @param inputPath
	 *            输入路径
	 * @param outputPath
	 *            输出路径
	 * @param stampPath
	 *            图片路径
	 * @param xTols
	 *            x坐标
	 * @param yTols
	 *            y坐标
	 * @param w
	 *            横向参数
	 * @param h
	 *            竖向参数
	 */

	int watermarkAllPage(String inputPath, String outputPath,
			String stampPath, int xTols, int yTols, float w, float h)
			throws StampException, Exception;

	/**
	 * Overloads without w and h. The path forms declare Exception as well as StampException, while
	 * the stream forms declare only StampException.
	 */
	int watermarkAllPage(String inputPath, String outputPath,
			String stampPath, int xTols, int yTols) throws StampException,
			Exception;

	int watermarkAllPage(InputStream input, OutputStream output,
			InputStream stamp, int xTols, int yTols) throws StampException;

	/**
	 * The stream form with w and h declares only StampException.
	 */
	int watermarkAllPage(InputStream input, OutputStream output,
			InputStream stamp, int xTols, int yTols, float w, float h)
			throws StampException;

	/**
	 * 根据全部关键字定位, 每处关键字盖一次章
	 * @param input 输入流
	 * @param path 输出文件路径
	 * @param stamp 印章
	 * @param opaque 是否不透明(SIGN_FG为true, SIGN与LUC为false)
	 * @param width 印章宽度
	 * @param height 印章高度
	 * @param keyword 关键字
	 * @throws StampException
	 */

	int stampSignByAllKeyword(InputStream input, String path,
			InputStream stamp, Boolean opaque, Integer width,
			Integer height, final String keyword) throws StampException;

	/**
	 * 根据全部关键字盖个人章
	 * 
	 * @param input
	 * @param certPfx
	 *            个人证书(PKCS#12, 口令为pin)
	 * @param path
	 *            输出文件路径
	 * @param stamp
	 *            印章图片输入流
	 * @param opaque
	 *            是否不透明
	 * @param width
	 *            印章宽度
	 * @param height
	 *            印章高度
	 * @param keyword
	 *            关键字
	 * @throws StampException
	 */
	int stampSignByAllKeyword(InputStream input, byte[] certPfx,
			String path, InputStream stamp, Boolean opaque, Integer width,
			Integer height, final String keyword) throws StampException;

	byte[] getPfxLength();//加密个人证书

	void setCode(String signCretCode);
}
