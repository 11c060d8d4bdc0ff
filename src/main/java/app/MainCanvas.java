/*
 * Shows a full-screen splash with a centred logo on black, then a white screen with a background
 * image sized to the display and Connect and Exit labels in the corners. The constructor picks the
 * background by exact screen size, loads the logo and starts a ScreenChanger thread. That thread
 * shares changeCount and state with this canvas: it moves state to 1 and repaints, and it can open
 * the site. Key presses exit the app or open the site, and sizeChanged decides where paint puts
 * the labels.
 */
package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements CommandListener {
	/**
	 * Used to exit, to open the site and to reach the display for alerts.
	 */
	WapMidlet midlet;
	private int height;
	private int width;	
	private Image logo;
	private Image background;
	/**
	 * Read by paint and keyPressed and set to 1 by ScreenChanger on its third tick.
	 */
	int state=0;
	//0=logoScreen;
	//1=BeginnerScreen;
	int changeCount = 0;
	/**
	 * True while the width differs from the width at construction.
	 */
	private boolean resized = false;
	/**
	 * Static, so a second canvas would overwrite the width the first one compares against.
	 */
	private static int screenWidth_Initial = 0;
	public MainCanvas(WapMidlet midlet) {
		super.setFullScreenMode(true);
		this.midlet = midlet;
		height = getHeight();
		// sizeChanged keeps these at the current size, so the labels follow a resize.
		screenWidth_Initial=width = getWidth();		
		System.out.println("height = "+height + "width = "+width );
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {

			// A height of 220 picks /3.png at any width, 176x208 also picks /3.png, and any
			// unlisted size falls back to /4.png.
			if ((getHeight() == 128) && (getWidth() == 128))
	               background = Image.createImage("/1.png");
	       			else if ((super.getHeight() == 160) && (getWidth() == 128))
			           background = Image.createImage("/2.png");
	       			else if (((super.getHeight() == 220) || ((super.getHeight() == 208) && (super.getWidth() == 176))))
	       				background = Image.createImage("/3.png");
			   			else if ((super.getHeight() == 320) && (super.getWidth() == 240))
			   				background = Image.createImage("/4.png");
			    			else if ((super.getHeight() == 240) && ((super.getWidth() == 320)))
			    				background = Image.createImage("/5.png");
			     				else if ((super.getHeight() == 416) && (super.getWidth() == 352))
			       				 background = Image.createImage("/6.png");
			      					else if ((super.getHeight() == 400) && (super.getWidth() == 240))
			       					background = Image.createImage("/7.png");
			       					else if ((super.getHeight() == 640) && (super.getWidth() == 360))
			       					background = Image.createImage("/8.png");
			       					else background = Image.createImage("/4.png");
			
			 logo   = Image.createImage("/logo.png");

		} catch (Exception e) {
			System.out.println("Exception in MainCanvas Constructor" + e);
		}
		 try {
		      // The thread holds this canvas, so it starts before the midlet has set the canvas on
		      // the display.
		      Thread secTimer = new Thread(new ScreenChanger(this));
		      secTimer.start(); 
		    } catch(Exception e) {
		      System.out.println("MyThread: Exception Found = "+ e);
		    }
	}

	protected final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		// Compares with the construction-time width, not the last one: a 240x320 screen turned to
		// 320x240 sets the flag, and turning it back clears it.
		if (screenWidth_Initial != getWidth()) {
			resized = true;
		} else {
			resized = false;
		}
	}

	public final void paint(Graphics g) {
		if (state==0){
			g.setColor(0x000000); //black
			// Fills only the clip, so a partial repaint clears only that area.
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());		
			g.drawImage(logo, (g.getClipWidth())/2, (g.getClipHeight())/2 , Graphics.HCENTER | Graphics.VCENTER);			
		}
		
		else {
			g.setColor(0xffffff); //white
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());		
			
			if (background != null) {
				g.drawImage(background, (g.getClipWidth())/2, (g.getClipHeight())/2 , Graphics.HCENTER | Graphics.VCENTER);				
			}
		
		      String cmdLabel_left = "Connect";
		      String cmdLabel_right = "Exit";
		      
			g.setColor(0x00000000);
	
			// Unresized, Connect sits bottom-left and Exit bottom-right; resized, Exit moves to
			// the top-right and Connect to the bottom-right.
			if (!resized) {						
				   if (cmdLabel_right != null)
				        g.drawString(cmdLabel_right, width, height, Graphics.RIGHT |
				                Graphics.BOTTOM);
				            if (cmdLabel_left != null)
				            	g.drawString(cmdLabel_left, 0, height, Graphics.LEFT | Graphics.BOTTOM);

			} else {
					 if (cmdLabel_right != null)
					        g.drawString(cmdLabel_right, width, 0, Graphics.RIGHT |
					                Graphics.TOP);
					            if (cmdLabel_left != null)
					            	g.drawString(cmdLabel_left, width, height, Graphics.RIGHT |
					                         Graphics.BOTTOM);
			}
		}
			
		}

	public final void keyPressed(int keycode) {
		switch (keycode) {
	        // Exits in either state, and destroyApp stops the timer too.
	        case -7:
	      midlet.destroyApp(true);
		break;

		case -6:
		// During the splash this key does nothing.
		if (state==1){
		changeCount = 10; // ends ScreenChanger, so tick 7 opens the site no second time
		midlet.openSite();
		}
		break;

	}
		}
	/**
	 * The alert stays until dismissed, then the display returns to the screen that was current
	 * before it.
	 */
	public final void showAlert(String msg) {
		try {
			Alert alert = new Alert("", msg, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(Alert.DISMISS_COMMAND);
			midlet.display.setCurrent(alert);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {

	}

}
