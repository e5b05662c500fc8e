/*
 * MIDlet entry point: the constructor stores itself in the static mid, gets the Display and the
 * MainCanvas singleton; startApp shows that canvas, pauseApp forwards to its hideNotify, and
 * exitMidlet ends the app through destroyApp.
 */
package com.ty.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class AppMid extends MIDlet
{
  public static AppMid mid=null;
  private Display display=null;
  private MainCanvas gameMain;

  public AppMid()
  {
    mid=this;
    display = Display.getDisplay(this);
    gameMain=MainCanvas.getInstance();
  }

  public void startApp()
  {
    display.setCurrent(gameMain);//将游戏Canvas对象传递给系统Display对象
  }

  public void pauseApp()//程序被中断
  {
    gameMain.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public final static void exitMidlet()
  {
    mid.destroyApp(true);
  }
}
