/*
 * Builds the canvas and makes it current, so the splash shows before startApp, which stays empty
 * like pauseApp. openSite asks the platform to open a fixed address and shows an alert if that
 * fails.
 */
package app;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WapMidlet extends MIDlet  {
	    private MainCanvas canvas;
	    
	    /**
	     * Package-private so MainCanvas.showAlert can set its alert as current.
	     */
	    Display display;	     
        
	    public WapMidlet() {
	    	canvas = new MainCanvas(this);
             display = Display.getDisplay(this);
	        display.setCurrent(canvas);             
	    }

	    public void startApp() {
	    }

	    public void pauseApp() {
	    }
	    
	    public void destroyApp(boolean unconditional) {
	    	canvas.changeCount = 10; // ends ScreenChanger, so nothing opens after the exit
	        System.gc();
	        notifyDestroyed();
	    }
	    
	    public final void openSite() {        	 
	        String url = "http://m.example/";	            	               
	    	try{
	    		// True means the midlet must exit before the platform serves the request; false
	    		// means it is served while the app keeps running.
	    		if (!platformRequest(url)) return ;
	    			notifyDestroyed();
	    	}
	    	catch (ConnectionNotFoundException cnfe) {
	    		canvas.showAlert("Unable to establish Connection !");
	    	}
	    	catch (SecurityException se) {
	    		canvas.showAlert("Unable to establish Connection !");
	    	}
	    	catch (Exception ex) { 
	    		canvas.showAlert("Unable to establish Connection !");
	    	}      
	    }  
	}
