/*
 * Draws a name in bold red serif text on a transparent canvas and writes it as a PNG under
 * SystemParam.basePath/tmpPath, returning the file so it can be used as a stamp image.
 */
package yq.unitrust.signature.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

import yq.unitrust.exception.StampException;
import yq.unitrust.signature.SystemParam;

/**
 * 根据姓名生成签章图片
 */
public class CreateImgName {

	/**
	 * 在透明背景上用红字画出姓名(每个字100像素宽, 高100像素)
	 * 
	 * @param tmpPath
	 *            临时文件夹(SystemParam.basePath下)
	 * @param name
	 *            姓名
	 * @return png图片文件
	 */
	public static File drawTranslucentStringPic(String tmpPath, String name) {
		// Width follows String.length, so "张三丰" gives 300 by 100; the ARGB background stays fully
		// transparent where nothing is drawn.
		BufferedImage image = new BufferedImage(100 * name.length(), 100,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.RED);
		g.setFont(new Font(Font.SERIF, Font.BOLD, 80));
		FontMetrics fm = g.getFontMetrics();
		// x centres the measured text width, and the baseline is placed so the font's line height
		// sits centred in the 100 pixel height.
		g.drawString(name, (image.getWidth() - fm.stringWidth(name)) / 2,
				(100 - fm.getHeight()) / 2 + fm.getAscent());
		g.dispose();
		// A dashless random UUID gives each call its own file name; the folder is not created
		// here.
		File file = new File(SystemParam.basePath + "/" + tmpPath, UUID
				.randomUUID().toString().replaceAll("-", "") + ".png");
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			throw new StampException("3", "签章图片生成失败");
		}
		return file;
	}
}
