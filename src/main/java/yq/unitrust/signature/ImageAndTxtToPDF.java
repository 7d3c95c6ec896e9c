/*
 * Contract for turning a JPG/PNG image or a text file into a PDF at a given path, with each source
 * given either as a path string or a File.
 */
package yq.unitrust.signature;

import java.io.File;
import java.io.IOException;

import com.lowagie.text.DocumentException;

public interface ImageAndTxtToPDF {

	/**
	 * @param imgPath
	 *            jpg/png路径
	 * @param pdfPath
	 *            生成pdf路径
	 */
	public abstract int ImageToPDF(String imgPath, String pdfPath)
			throws IOException, DocumentException;

	/**
	 * File-based overload of the image conversion above.
	 */
	public abstract int ImageToPDF(File imgFile, String pdfPath)
			throws IOException, DocumentException;

	/**
	 * @param txtPath
	 *            txt路径
	 * @param pdfPath
	 *            生成pdf路径
	 */
	public abstract int TxtToPDF(String txtPath, String pdfPath)
			throws IOException, DocumentException;

	public abstract int TxtToPDF(File txtFile, String pdfPath)
			throws IOException, DocumentException;

}
