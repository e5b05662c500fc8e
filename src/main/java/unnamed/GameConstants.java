/*
 * Shared text metrics: the small proportional font, one character's width, line height, columns
 * per 240-pixel row.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface GameConstants {
	 Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	 int charWidth = defaultFont.charWidth('\u4f60');
	 int lineHeight = defaultFont.getHeight();
	 int columns = 240 / charWidth - 1;
}
