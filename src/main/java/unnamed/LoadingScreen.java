/*
 * Shows a loading screen: load(no) picks a background by number, zeroes a progress counter and
 * raises the loading flag. Each draw then advances the counter, paints a growing bar and a sprite
 * moving across, and drops the flag at the 100th draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * 描述：加载界面
 */
public class LoadingScreen implements GameConstants{

	private boolean loading = false;
	private byte frame;
	private byte frameCount;
	private int counter;
	private int tick;
	private Image background;
	private Image bar=Tools.loadPImage("/loading/m5_loading5_2.p");
	private ActionSet animation =ActionSet.load("/loading/m5_loading4.act",
					new Image[] {
						Tools.loadPImage("/loading/m5_loading4.p")
			 }
	);
	

	private static LoadingScreen root=null;
	
	public static LoadingScreen getInstance(){
		if(root==null)
			root = new LoadingScreen();
		return root;
	}
	
	private LoadingScreen() {

	}
	
	public void draw(Graphics g){
		Tools.fillBackground(g, 0x000000);
		tick++;
		if(tick>3)
			tick=0;
		
		counter++;
		if(counter==100){
			loading=false;
		}
		
		if (background != null) {
			g.drawImage(background, 120, 80, Graphics.HCENTER | Graphics.TOP);
		}

		int barW=bar.getWidth();
		int halfH=bar.getHeight()>>1;
		// One segment is added every four draws, 10 px apart from x = -10; odd segments sit 5 px
		// higher and use the lower half of the image, so 100 draws give 25 segments.
		for (int i = 0; i < (counter>>2);i++){
			Tools.drawImageRegion(g,bar, i*10-10,((i&1)==0)?268:263, 0,((i&1)==0)?0:halfH,barW,halfH);
		}
		// The sprite's x tracks progress: counter 50 puts it at 120.
		animation.drawPoseFrame(g, counter>>1, 0, counter*240/100,270);
	}
	
	public boolean isLoading() {
		return loading;
	}
 
	/**
	 * 显示加载画面
	 *
	 */
	public void load(int no) {
		if (loading) {
			return;
		}
		
		
		if (no > 2) {
			no = 0;
		}

		background = null;
		background = Tools.loadPImage("/loading/m5_loading" + (no+1)+".p");
		counter = 0;

		loading = true;

		frame++;
		if(frame>frameCount-1)
			frame=0;
	}
   
}
