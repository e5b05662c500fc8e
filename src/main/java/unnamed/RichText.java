/*
 * Lays out text with inline font tags into lines no wider than a limit and draws them, with
 * optional upward scrolling. parse walks the text once and keeps a stack of open FontTags; each
 * line is a Vector that mixes FontTag entries with String runs. drawSegments replays a line,
 * changing style at start tags. When the lines are taller than the view, scroll moves them up by
 * scrollStep per call and restarts from the bottom once they have all passed.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText {

	/**
	 * Largest line width in pixels, also used as the clip width.
	 */
	private int width;
	private int lineCount;
	public int height;
	public int firstLine;
	private int lineHeight;
	private int lastLineWidth;
	private int indent;
	/**
	 * Vertical pixel shift added to every line; it goes negative as the text scrolls up.
	 */
	public int scrollOffset; 
	public int scrollStep;
	private Font font = null;
	private FontTag rootTag;
	public Vector lines;
	private boolean scrolling;
    public boolean scrollWrapped; 
    
	/**
	 * viewHeight is in pixels, compared with lineCount × lineHeight. startOffset is the starting
	 * scroll offset and applies only when scrolling.
	 */
	public RichText(String text, int maxWidth, int viewHeight, int scrollSpeed, int startOffset, Font f) {
        width = maxWidth;
        font = f;
        parse(text);
        lineHeight = font.getHeight();
        lineCount = this.lines.size();
        height = viewHeight;
        scrollStep = scrollSpeed; 
        scrollOffset = 0;
        // Scrolling turns on only when the laid-out text is taller than viewHeight; otherwise the
        // offset stays 0 and scroll does nothing.
        if (this.lines.size() * lineHeight > viewHeight) { 
            scrolling = true; 
            scrollOffset = startOffset;
        }
    }
	
	public void parse(String text){
        Stack formatStack = new Stack();
        if (rootTag == null){
        	rootTag = new FontTag();
        }
        // The root tag stays at the bottom of the stack: end tags pop only while more than one tag
        // is open, so an unmatched closer keeps the root style.
        formatStack.push(rootTag);
        
        lines = new Vector();
        boolean newLine = true;
        Vector newSegments = null;
        int currentLineWidth = 0;
        StringBuffer sb = null;
        Character c_saved = null;
        int i = 0;
        while (i < text.length()) {
            int w = 0;
            // new line
            if (newLine) {
                boolean specialChar = false;
                newSegments = null;
                newSegments = new Vector();
                // Each line starts with the tag in effect, so a line records its style even when
                // drawn alone.
                newSegments.addElement(formatStack.peek());
                currentLineWidth = 0;
                sb = new StringBuffer();
                // add last saved char
                if (c_saved != null) {
                    sb.append(c_saved.charValue());
                    c_saved = null;
                }
                lines.addElement(newSegments);
                newLine = false;
            }
           
            char c = text.charAt(i);
            boolean isCommonText = false;
            
            // line break
            if (c == '\n') {
                // Text before the break is flushed; currentLineWidth is reset when the next line
                // starts.
                if (sb.length() > 0)
                    newSegments.addElement(sb.toString());
                newLine = true;
                i++;
                
            } else if (c == '<') {
                // Only a '<' followed by a known tag character is tried as a tag; otherwise it is
                // ordinary text.
                if (i + 1 < text.length() && FontTag.indexOfTagChar(text.charAt(i + 1)) >=0) {
                    FontTag tag = null;
                    int index = text.indexOf('>', i);
                    if (index >= 0) {
                        tag = FontTag.parse(text.substring(i + 1, index));
                    }
                    // A tag that fails to parse, or has no closing '>', leaves the '<' as ordinary
                    // text, and i moves past that character alone.
                    if (tag == null)
                    {
                    	isCommonText = true;
                    	
                        // end tag
                    } else if (tag.tagType == 0) {
                        // Pending text is flushed before the pop so it keeps the style it was
                        // written in.
                        if (sb.length() > 0) {
                            newSegments.addElement(sb.toString());                     
                            currentLineWidth += font.stringWidth(sb.toString());
                            sb = new StringBuffer();
                        }
                        if (formatStack.size() > 1) {
                            formatStack.pop();
                        }
                        newSegments.addElement(formatStack.peek());
                        i = index + 1;
                        
                        // start tag
                    } else if (tag.tagType == 1) {
                        if (sb.length() > 0) {
                            newSegments.addElement(sb.toString());
                            currentLineWidth += font.stringWidth(sb.toString());
                            sb = new StringBuffer();
                        }
                        newSegments.addElement(formatStack.push(tag));
                        i = index + 1;
                    }
                } else {
                	isCommonText = true;
                }
                
            } else {
            	isCommonText = true;
            }
            
            if (isCommonText) {
            	// Width of the line if c were appended: runs measured so far, the pending buffer
            	// and c. Example: limit 100, 90 px used and c 12 px wide gives 102, so c wraps.
            	w = currentLineWidth + font.stringWidth(sb.toString())
            			+ font.charWidth(c);
                if (w > width){
                    if (sb.length() > 0) {
                        newSegments.addElement(sb.toString());
                    }
                    
                    // Not the last character: end the line and carry c into the next one through
                    // c_saved; i still advances because c is kept.
                    if (i != text.length() - 1)
                    {
	                    newLine = true;
	                    // save last char
	                    c_saved = new Character(c);
                    }
                    else 
                    {
                    	// The last character overflowed, so it gets a line of its own, added here
                    	// directly since the loop ends after i++.
                    	newSegments = null;
                        newSegments = new Vector();
                        newSegments.addElement(formatStack.peek());
                        currentLineWidth = font.charWidth(c);
                        sb = null;
                        sb = new StringBuffer();
                        
                    	sb.append(c);
                        newSegments.addElement(sb.toString());
                        // add to lines
                        lines.addElement(newSegments); 
                    }
                    
                } else {
                    sb.append(c);
                    // The last character's buffer is flushed here because no flush follows the
                    // loop; the break ends parsing.
                    if (i == text.length() - 1) {
                        newSegments.addElement(sb.toString());
                        currentLineWidth = w;
                        break;
                    }
                }
                i++;
            }
        }
        
        // Falls back to the full width when currentLineWidth is 0.
        lastLineWidth = currentLineWidth > 0 ? currentLineWidth : width;
    }
	

	private void drawLine(Graphics g, int lineIndex, int x, int y) {
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            return;
        }
        Vector segments = (Vector) lines.elementAt(lineIndex);
        drawSegments(g, segments, x, y);
    }

    /**
     * A new default FontTag styles text before any start tag; only start-tag entries (tagType 1)
     * change the style, and strings are drawn left to right, with x moved on by each measured
     * width.
     */
    private void drawSegments(Graphics g, Vector lineSegments, int x, int y) {
        FontTag currentTag = new FontTag();
        for (int i = 0; i < lineSegments.size(); i++) {
            Object o = lineSegments.elementAt(i);
            if (o instanceof FontTag) {
                FontTag tag = (FontTag) o;
                if (tag.tagType == 1) {
                    currentTag = tag; 
                }
            } else if (o instanceof String) {
                String str = (String) o;
                Tools.drawOutlinedString(g, str, x, y,
                		currentTag.foreColor, currentTag.backColor,
                		currentTag.fontSize, Graphics.TOP | Graphics.LEFT);
                int w = font.stringWidth(str);
                x += w;
            }
        } 
    }

    public void draw(Graphics g, int x, int y) {
    	// Clips to the view box, then draws up to lineCount lines from firstLine, each lineHeight
    	// below the last and all shifted by scrollOffset.
    	g.setClip(x, y, width + 1, height + 1);
        int linespace = 0;
        for (int i = 0; i < lineCount; i++) {
            if ((firstLine + i) < lines.size()) {
			    drawLine(g, firstLine + i, x + indent, y + linespace + scrollOffset);
		       linespace += lineHeight; 
            }		       
		}
    }
	
    public void scroll() { 
        // scrollWrapped is true only for the call that wrapped.
        scrollWrapped = false;
        if (scrolling) {
            scrollOffset -= scrollStep;
            // Once the offset reaches -(lines × lineHeight), all text is above the top, so it
            // restarts at height, just below the view. Example: 5 lines of 12 px wrap when the
            // offset reaches -60.
            if (scrollOffset <= -lines.size() * lineHeight) {
                scrollOffset = height; 
                scrollWrapped = true; 
            }
        }
    }
}
