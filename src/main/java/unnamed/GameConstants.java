package unnamed;

import javax.microedition.lcdui.Font;

public interface GameConstants {
	 /**
	  * Font.getFont with proportional face, plain style, small size.
	  */
	 Font defaultFont = Font.getFont(64, 0, 8);
	 /**
	  * Measured on a CJK glyph so layout fits the Chinese text.
	  */
	 int charWidth = defaultFont.charWidth('\u4f60');
	 int lineHeight = defaultFont.getHeight();
	 int columns = 240 / charWidth - 1;
}
