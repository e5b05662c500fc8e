/*
 * Holds one looping MIDI player for the menu music, created once with the shared instance and
 * resumed from the position saved when it was last stopped. drawOptions draws either an
 * enable-music prompt (i 0) or an on/off toggle. handleKey toggles on keys 1 and 2, while keys
 * 65536 and 131072 with event type 0 set music on or off and go to state 2 with the intro.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer implements GameConstants{
	private Player player;
	private boolean musicOn=true;
	private static MusicPlayer root= null;
	private long mediaTime=0;
	private MusicPlayer() {
		create();
	}

	private void create(){
		try {
			InputStream is = getClass().getResourceAsStream("/music/menu.mid");
			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();
			// A loop count of -1 makes the MIDI repeat indefinitely.
			player.setLoopCount(-1);
			mediaTime=0;
			is.close();
		} catch (Exception e) {
			System.out.println("create player error!");
		}
	}
	
	public void stopMusic() {
		try {
			if (player.getState() == Player.STARTED) {
				// Saving the position lets startMusic resume here rather than from the start.
				mediaTime=player.getMediaTime();
				player.stop();
			}
		} catch (Exception e) {
			System.out.println("stop music error");
			System.out.println(e);
		}
	} 

	public void startMusic() {
		if(musicOn){
			try {
				if (player.getState() != Player.STARTED) {
					player.setMediaTime(mediaTime);
					player.start();
				}
			} catch (Exception e) {
				System.out.println("start music error state ==");
				System.out.println(e);
			}
		}
	}

	public static MusicPlayer getInstance(){
		if(root==null)
			root = new MusicPlayer();
		return root;
	}
	
	public void setMusicOn(boolean b){
		musicOn=b;
	}
	
	public void drawOptions(Graphics g, int i){
		int x=130;
		
		g.drawImage(UiImages.tipBoxImage, 120, 160, Graphics.VCENTER|Graphics.HCENTER);
		
		
		if(i==0){
			Tools.drawCenteredString(g, "开启音乐?", x, 0, defaultFont);
			g.setColor(0xFFFFFF);
			g.drawString("确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("取消", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
		}else{
			if(musicOn){
				Tools.drawCenteredString(g, "＜　音乐：开　＞", x, 0, defaultFont);
			}else{
				Tools.drawCenteredString(g, "＜　音乐：关　＞", x, 0, defaultFont);
			}
			Tools.drawBack(g);
		}
	}
	public void handleKey(int eventType, int keyCode){
		
		switch(keyCode){
		case 1:
		case 2:
			if(eventType>0){
				setMusicOn(!musicOn); //toggle the music
				// Stop then start applies the new setting: startMusic only restarts the player
				// when the toggle turned music on.
				stopMusic();
				startMusic();
			}
			break;
		case 65536:
			if (eventType == 0) {
				setMusicOn(true);
				startMusic();
				MainCanvas.setState((byte)2);
				MainCanvas.getInstance().menuScreen.showIntro();
			}
			break;
		case 131072:
			if (eventType == 0) {
				setMusicOn(false);
				MainCanvas.setState((byte)2);
				MainCanvas.getInstance().menuScreen.showIntro();
			}else if(eventType==1){
				MainCanvas.getInstance().menuScreen.setState(1);
			}else{
				MainCanvas.getInstance().playScene.setState(1);
			}
			break;
		}
	}
	
	
}
