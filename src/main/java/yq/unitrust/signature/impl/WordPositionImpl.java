/*
 * Finds keyword positions by extracting each page's text with a collector that stores, for every
 * character appended, its horizontal span and vertical middle, so a string index maps straight to
 * a position. Each match yields {page, x, y} at the centre of the matched run, rounded to whole
 * points, with pages scanned in order.
 */
package yq.unitrust.signature.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.FinalText;
import com.lowagie.text.pdf.parser.ParsedText;
import com.lowagie.text.pdf.parser.ParsedTextImpl;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.pdf.parser.TextAssembler;
import com.lowagie.text.pdf.parser.Word;

import yq.unitrust.signature.WordPosition;

/**
 * 关键字定位: 每个结果为 {页码, x, y}, (x, y)为关键字中心(pdf坐标)
 */
public class WordPositionImpl implements WordPosition {

	public List<int[]> getKeyWords(PdfReader reader, String keyWord) {
		List<int[]> found = new ArrayList<int[]>();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			Chars chars = new Chars();
			try {
				new PdfTextExtractor(reader, chars).getTextFromPage(page);
			} catch (IOException e) {
				throw new ExceptionConverter(e);
			}
			String text = chars.text.toString();
			// Searching again from i + 1 also finds overlapping hits.
			for (int i = text.indexOf(keyWord); i >= 0; i = text.indexOf(keyWord, i + 1)) {
				float[] first = chars.places.get(i);
				float[] last = chars.places.get(i + keyWord.length() - 1);
				// SIGNHERE in Helvetica 12 from 146 to 208.7 on baseline 700 gives x 177 and y
				// 703.
				found.add(new int[] { page, Math.round((first[0] + last[1]) / 2),
						Math.round((first[2] + last[2]) / 2) });
			}
		}
		return found;
	}

	public int[] getKeyWordsFirst(PdfReader reader, String keyWord) {
		List<int[]> found = getKeyWords(reader, keyWord);
		// Scans every page even for the first hit; null when there is none.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * 收集页面文字及每个字的位置 {起始x, 结束x, 中心y}
	 */
	private static class Chars implements TextAssembler {
		private StringBuilder text = new StringBuilder();
		private List<float[]> places = new ArrayList<float[]>();

		public void process(ParsedText parsed, String contextName) {
			// 下降值为正数, 中心在基线之上 (ascent - descent) / 2
			float middle = parsed.getStartPoint().get(1)
					+ (parsed.getAscent() - parsed.getDescent()) / 2;
			// 按词取起止点(词首空格不占宽度), 词内各字平分宽度
			for (Word word : parsed.getAsPartialWords()) {
				String s = word.getText();
				int blank = s.length() - s.stripLeading().length();
				float x0 = word.getStartPoint().get(0);
				// Leading blanks get zero width and the other characters share the word width
				// equally: " ab" from 10 to 30 gives ' ' at 10, 'a' 10-20, 'b' 20-30; Math.max
				// avoids a division by zero for an all-blank word.
				float step = (word.getEndPoint().get(0) - x0) / Math.max(1, s.length() - blank);
				for (int k = 0; k < s.length(); k++) {
					float from = x0 + Math.max(0, k - blank) * step;
					text.append(s.charAt(k));
					places.add(new float[] { from, k < blank ? from : from + step, middle });
				}
			}
		}

		/**
		 * Only ParsedText input builds the text and places; the other callbacks do nothing.
		 */
		public void process(FinalText finalText, String contextName) {
		}

		public void process(Word word, String contextName) {
		}

		public void renderText(FinalText finalText) {
		}

		public void renderText(ParsedTextImpl partialWord) {
		}

		public FinalText endParsingContext(String containingElementName) {
			return null;
		}

		public String getWordId() {
			return null;
		}

		public void setPage(int page) {
		}

		public void reset() {
		}
	}
}
