package app;

final class ScreenChanger implements Runnable {
  private MainCanvas screen;


  ScreenChanger(MainCanvas screen){
    this.screen = screen;
  }

  	public final void run() {  		
  			
  	        // Ticks about once a second for ten ticks, then the thread ends; Connect and Exit end it
  	        // sooner by moving changeCount to 10.
  	        while(screen.changeCount < 10)
  	        {
  	            try
  	            {
  	                Thread.sleep(1000L);
  	            }
  	            catch(InterruptedException e)
  	            {
  	                e.printStackTrace();
  	            }
  	            // An interrupted sleep still counts as a tick.
  	            screen.changeCount++;
  	            System.out.println("screenChangeCounter = " +screen.changeCount);
  	            // At tick 3 the logo gives way to the main screen; at tick 7 the site opens
  	            // without a key press.
  	            if(screen.changeCount == 3)
  	            {
  	            	screen.state = 1;
  	            	screen.repaint();
  	            }
  	            else
  	            if(screen.changeCount == 7)
  	            {
  	            		  	            	
  	            	screen.midlet.openSite();  	  	            	
  	            }
  	        }  	          
  }
  
  
}
