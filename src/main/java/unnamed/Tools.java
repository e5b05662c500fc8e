package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tools implements GameConstants
{
  /**
   * These are the standard PNG signature plus the IHDR chunk length and type, and the IEND chunk
   * with its CRC. loadPImage places the stored body between them.
   */
  public final static byte[] PNG_HEADER = new byte[]{(byte)0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 'I', 'H', 'D', 'R'};
  public final static byte[] PNG_TRAILER = new byte[]{0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte)0xae, 'B', (byte)0x60, (byte)0x82};

  private Tools()
  {
  }
  /**
   *
   * @param g Graphics
   * @param str String 要绘制的字符串
   * @param width int 区域宽度
   * @param x int 绘制坐标x
   * @param y int 绘制坐标y
   * @param color int
   */
   public static final void drawWrappedText(Graphics g,String str,int width,int x,int y,int color){
	  // Width counts characters, not pixels: 25 characters at width 10 draw rows of 10, 10 and 5.
	  // Text shorter than one row is centred on the 240-pixel screen using charWidth.
	  int len         = str.length();
	  int endPos      = len/width;
	  g.setColor(color);
	  if (len == 0) {
		  return;
	  }
	  if (len < width) {
		g.drawSubstring(str, 0, len, (240-charWidth*len)>>1, y , 0);
	  }
	  else if (len%width == 0) {
		for (int i = 0; i < endPos; i++) {
		  // Only the starting y is tested, so rows below it are drawn even past 320.
		  if(y>0&&y<320)
		  	g.drawSubstring(str, i*width, width, x, y+i*lineHeight, 0);
		}
	  }
	  else if (len%width != 0) {
		int i;
		for (i = 0; i < endPos; i++) {
		  if(y>0&&y<320)
		  	g.drawSubstring(str, i*width, width, x, y+i*lineHeight, 0);
		}
		if(y>0&&y<320)
		  g.drawSubstring(str, endPos*width, len-endPos*width, x, y+i*lineHeight, 0);
	  }
  }
  /**
   * 获取随机数
   * @param n int int类型之内
   * @param positive boolean 是否保证正数
   * @return int
   */
  public static final int randomInt(int n, boolean positive) {
    if (n > 0) {
      if (positive) {
        // The >>> 1 clears the sign bit, giving 0..n-1. The unsigned branch can return values from
        // -(n-1) to n-1.
        return ( (random.nextInt() >>> 1) % n);
      }
      else {
        return (random.nextInt() % n);
      }
    }
    else {
      return 0;
    }
  }
  /**
   * 返回percent 概率
   * @param percent int 百分制
   * @return boolean
   */
  public static final boolean chance(int percent){
  	// Because the test is <=, this is true for percent+1 values out of 100, so chance(0) is true 1
  	// time in 100.
  	return ( (random.nextInt() >>> 1) % 100 <= percent);
  }

  private static Random random = null;

  static {
    random = new Random();
  }
  /**
   * 开平方
   * @param n int
   * @return int
   */
  public static final int evenSqrt(int n) {
    // Steps i over even numbers until i*i <= n <= (i+2)^2, then returns whichever end is nearer by
    // squared distance. The result is always even: n=9 gives 2, and n=10 ties and gives 4.
    int i = -2, j = 2;
    while ( ( (i += 2) * i > n) || ( (i + j) * (i + j) < n)) {
      ;
    }
    return (i + j) * (i + j) - n > n - i * i ? i : (i + j);
  }
/**
 * 获取两点之间的距离
 * @param x1 int
 * @param y1 int
 * @param x2 int
 * @param y2 int
 * @return int
 */
  public static final int distance(int x1, int y1, int x2, int y2) {
  	int dx=x1-x2;
  	if(dx<0)dx=-dx;
  	int dy=y1-y2;
  	if(dy<0)dy=-dy;
  	// The result is an even approximation. dx*dx overflows for differences above 46340.
  	return evenSqrt(dx*dx+dy*dy);
  }
  /**
   * 休眠线程
   * @param n long
   */
  public static final void sleep(long n) {
    try {
      Thread.sleep(n);
    }
    catch (Exception ex){
      System.out.println(ex);
    }
  }
  /**
   * 绘制区域
   * @param g Graphics
   * @param image Image
   * @param x int 要绘制的x
   * @param y int 要绘制的y
   * @param srcX int 图片对应的x
   * @param srcY int 图片对应的y
   * @param width int 要绘制的宽度
   * @param height int 要绘制的高度
   */
  public static final void drawImageRegion(Graphics g,Image image,int x,int y,int srcX,int srcY,int width,int height){
    // The clip is left set for the caller; resetClip restores the full screen.
    g.setClip(x,y,width,height);
    g.drawImage(image,x-srcX,y-srcY,0);
  }
 /**
  * 加载图片
  * @param imagepath String *.png 图片路径
  * @return Image
  */
  public final static Image loadImage(String imagepath){
    Image image=null;
    try{
      image=Image.createImage(imagepath);
    }catch(Exception e){
      System.out.println("load image error!"+imagepath);
    }
    return image;
  }
  /**
   * 绘制居中的字符串
   * @param g Graphics
   * @param str String
   * @param y int Y坐标，X坐标为字符串居中
   * @param color int 字体颜色
   * @param font Font 字体样式
   */
   public static final void drawCenteredString(Graphics g,String str,int y,int color,Font font){
   	g.setFont(font);
   	g.setColor(color);
   	g.drawString(str,(240-font.stringWidth(str))>>1,y,0);
   }
   /**
    * 加载P资源图片
    * @param imagepath String
    * @return Image
    */
  public static Image loadPImage(String imagepath) {
		Image temp=null;
		try {
			// The file starts with a 4-byte big-endian body length. With length 250, the 50-byte
			// tail goes to offset 216, then 100-byte blocks go to 116 and 16.
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(imagepath));
			byte[] tb = new byte[4];
			is.readFully(tb);
			int length = ((tb[0] & 0xff) << 24) + ((tb[1] & 0xff) << 16)
					+ ((tb[2] & 0xff) << 8) + ((tb[3] & 0xff));

			byte[] data = new byte[PNG_HEADER.length + length + PNG_TRAILER.length];
			System.arraycopy(PNG_HEADER, 0, data, 0, PNG_HEADER.length);
			System.arraycopy(PNG_TRAILER, 0, data, data.length - PNG_TRAILER.length, PNG_TRAILER.length);

			int len = length / 100;
			int tail = length % 100;

			// the body is stored in 100-byte blocks in reverse order, tail block first
			int pos = PNG_HEADER.length + length;
			if (tail != 0) {
				pos -= tail;
				is.readFully(data, pos, tail);
			}

			for (int i = len - 1; i >= 0; i--) {
				pos -= 100;
				is.readFully(data, pos, 100);
			}

			is.close();

			temp = Image.createImage(data, 0, data.length);

		} catch (Exception e) {
			System.out.println("loadPImage Error :" + imagepath);
			e.printStackTrace();
		}
		// Returns null if any step failed.
		return temp;
	}
  /**
   * 分割字符串
   * @param input String
   * @param separator char
   * @return String[] 返回数组
   */
    public static String[] split(String input, char separator) {
        // Empty fields are kept: "a,,b" gives {"a","","b"}, and a trailing separator adds a
        // trailing empty string. The result is never null.
        Vector target = new Vector();
        int first = 0;
        int last = 0;
        String str = input;
        while(true) {
            last = str.indexOf(separator, first);
            if(last == -1) {
                target.addElement(str.substring(first));
                break;
            }
            target.addElement(str.substring(first, last));
            first = last + 1;
        }
        String results[] = new String[target.size()];
        target.copyInto(results);
        return results;
    }

   public static void drawOutlinedString(Graphics g, String str, int x, int y, int fontColor, int borderColor, byte borderType, int anchor) {
		g.setColor(borderColor);
		// borderType 1 draws a four-way outline, 2 draws a single up-left shadow, and any other
		// value draws no border.
		if (borderType == 1) {
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x + 1, y, anchor);
		} else if (borderType == 2) {
			g.drawString(str, x - 1, y - 1, anchor);
		}
		g.setColor(fontColor);
		g.drawString(str, x, y, anchor);
	}
   public static final void resetClip(Graphics g)
   {
      g.setClip(0, 0, 240, 320);
   }
   /**
    *
    * @param g Graphics
    * @param img Image 显示数字的整张图片
    * @param n int      显示的数字
    * @param x int      显示的X坐标
    * @param y int      显示的Y左边
    * @param align int  横向对齐方式 0--left对齐 1--right对齐 2--center对齐
    * @return int
    */

   public static final int drawNumber(Graphics g, Image img, int n, int x, int y, int align) {
     int offsetX 	  = 0;
     // The image is a strip of ten equal-width glyphs for 0 to 9. Negative numbers draw as 0. For
     // n=305, i is 3 and the digits 3, 0, 5 are taken at weights 100, 10, 1.
     int numberWidth  = img.getWidth()/10;
     int numberHeight = img.getHeight();
     int i 			  = 1;
     int w 		      = 0;
     int m 		      = 0;
     int weight 	  = 1;
     if(n < 0){
  	 	n = 0;
  	 }
     m = n;
     while(m > 9){
       i++;
       m /=10;
       weight *= 10;
     }
     for(int j = 0;j < i;j++){
       if(j == 0){
         switch(align){
           case 0:
             offsetX = x;
             break;
           case 1:
             offsetX = x - numberWidth*i;
             break;
           case 2:
              offsetX = x - ((numberWidth*i)>>1);
             break;
           default:
             break;
         }
         drawImageRegion(g, img, offsetX, y,numberWidth*m, 0, numberWidth, numberHeight);
       }else{
         weight 	 /= 10;
         switch(align){
           case 0:
             offsetX = x + numberWidth*j;
             break;
           case 1:
             offsetX = x  +numberWidth*(j - i);
             break;
           case 2:
             offsetX = x -((numberWidth*i)>>1) + numberWidth*j;
             break;
           default:
             break;
         }
         drawImageRegion(g, img,offsetX, y, numberWidth*((n/weight)%10), 0, numberWidth, numberHeight);
       }
     }
     // Returns the total drawn width, i.e. digit count times glyph width.
     return numberWidth*i;
  }
 /**
  * 填充背景
  * @param g Graphics
  * @param color int 填充的背景颜色
  */
   public static final void fillBackground(Graphics g, int color)
    {
       g.setColor(color);
       g.fillRect(0,0, 240, 320);
    }
  /**
   * 绘制OK-back
   * @param g Graphics
   */
   public static final void drawOkBack(Graphics g){
   	g.setColor(0xffffff);
   	g.drawString("确定",0,320,Graphics.LEFT|Graphics.BOTTOM);
   	g.drawString("返回",240,320,Graphics.RIGHT|Graphics.BOTTOM);
   }
  /**
   * 绘制BACK
   * @param g Graphics
   */
   public static void drawBack(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	}
	/**
	 * 游戏中进度条
	 * @param g Graphics
	 * @param x int 绘制X
	 * @param y int 绘制Y
	 * @param process int 当前属性值
	 * @param minv int 属性最小值
	 * @param w int 进度条长度
	 * @param maxv int 属性最大值
	 * @param base int 从maxv中减去后作为除数
	 * @param img Image 进度条图标
	 */
	public static final void drawProgressBar(Graphics g, int x, int y,int process, int minv, int w, int maxv, int base,Image img) {
		int tmp=process - minv;
		// When maxv equals base, the raw offset is used to avoid dividing by zero.
		if(maxv - base==0)
		{
			g.drawImage(img, x + 2, y + 2 +process- minv, 0);
		}
		else
		{
			g.drawImage(img, x + 2, y + 2 + ((w * tmp) / (maxv - base )), 0);
		}

	}

  public static void drawRegionClipped(Graphics g,   Image img, int srcX, int srcY, int width, int height,int transform, int x, int y) {
		// transforms 4 and above swap width and height
		if(transform<4)g.setClip(x,y,width,height);
		else g.setClip(x,y,height,width);
       g.drawRegion(img,srcX,srcY,width,height,transform, x,y,Graphics.TOP|Graphics.LEFT);
	}
  public static byte[] readAllBytes(InputStream in) {
        try{
            int count=0;
            // Reads in 64-byte chunks and closes the input stream. Returns null on any error.
            byte buffer[]=new byte[64];
            ByteArrayOutputStream swap= new ByteArrayOutputStream();
            while((count=in.read(buffer))!=-1){
                swap.write(buffer,0, count);
            }
            buffer=swap.toByteArray();
            swap.close();
            in.close();
            return buffer;
        }
        catch(Exception err){
            System.out.println(err);
            System.out.println("tools getBytesFromInput");
            return null;
        }
    }

  public static Hashtable imageCache=new Hashtable();

  public static Image getCachedImage(String path) {
		// Keys are lowercased, so paths differing only in case share one entry.
		if (imageCache.containsKey(path.toLowerCase())) {
			return (Image) imageCache.get(path.toLowerCase());
		}
		try {
			Image temp = Tools.loadPImage(path.toLowerCase());
			// A failed load returns null, and Hashtable rejects null values, so nothing is cached
			// and the load is retried on the next call.
			imageCache.put(path.toLowerCase(), temp);
			return temp;
		} catch (Exception e) {
			System.out.println("getImageFromCache tools  error");
			return null;
		}
	}

}
