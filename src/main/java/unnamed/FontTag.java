/*
 * Parses and prints the inner text of a markup tag that sets text colors and font size. parse
 * lowercases the text and switches on its first character: "/c" gives a closing tag (tagType 0),
 * and "c=fore,back,size" gives an opening tag (tagType 1) with hex colors and a decimal size.
 * Empty fields keep the defaults. Malformed text yields null after its stack trace is printed, and
 * toString writes a tag back inside angle brackets.
 */
package unnamed;

public class FontTag {
	/**
	 * tagType also indexes tagChars in toString: 0 prints '/', 1 prints 'c'.
	 */
	public byte tagType=1;
	public static final char[] tagChars={'/','c','i'};
	public int foreColor=DEFAULT_FORE,backColor=DEFAULT_BACK;
	public byte fontSize=DEFAULT_SIZE;

	public static int DEFAULT_FORE=0x00000000;
	public static int DEFAULT_BACK=-1;
	public static byte DEFAULT_SIZE=(byte)2;

	public static FontTag parse(String text){
		try {
			FontTag ft=new FontTag();
			String ss=text.toLowerCase();
			char ch1=ss.charAt(0);
			if(ch1==tagChars[0]){	// closing tag
				ft.tagType=0;
				if(ss.length()!=2)
					throw new Exception("syntax error: "+ss);
				else if(ss.charAt(1)!=tagChars[1])
					throw new Exception("syntax error: "+ss);
				else
					return ft;
			}else if(ch1==tagChars[1]){	// opening tag with colors and size
				ft.tagType=1;
				// Everything after the first '=' is split on commas; "c=ff0000,,3" gives foreColor
				// 0xff0000, the default backColor and fontSize 3.
				int index=ss.indexOf('=');
				if(index<0)
					throw new Exception("syntax error: without '='");
				String temp=ss.substring(index+1);
				String[] values=Tools.split(temp,',');
				if(values==null)
					throw new Exception("syntax error: "+ss);
				else if(values.length==0||values.length>3)
					throw new Exception("syntax error: "+ss);
				else{
					if(values[0].trim().length()>0)
						ft.foreColor=Integer.parseInt(values[0],16);
					if(values.length>1&&values[1].trim().length()>0)
						ft.backColor=Integer.parseInt(values[1],16);
					if(values.length>2&&values[2].trim().length()>0)
						ft.fontSize=Byte.parseByte(values[2]);
				}
				// Any other first character returns null without throwing.
				return ft;
			}else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the character's position in tagChars, or -1 when it is none of them.
	 */
	public static int indexOfTagChar(char c){
		for(int i=0;i<tagChars.length;i++)
			if(c==tagChars[i])
				return i;
		return -1;
	}

	public String toString(){
		StringBuffer buf=new StringBuffer();
		buf.append('<');
		buf.append(tagChars[tagType]);
		if(tagType==0){
			buf.append(tagChars[1]);
		}else if(tagType==1){
			buf.append('=');
			// Colors print as lowercase hex without leading zeros, so foreColor 0 prints "0".
			buf.append(Integer.toHexString(foreColor));
			buf.append(',');
			buf.append(Integer.toHexString(backColor));
			buf.append(',');
			buf.append(fontSize);
		}
		buf.append('>');
		return buf.toString();
	}
}
