/*
 * Runs the MIDlet in one of two modes: mode 0 shows MainCanvas, and any other mode hands the
 * lifecycle to an AppLifecycle session created on demand. setMode pauses the mode being left,
 * swaps the display through ScreenSwitcher and restarts in the new mode. startApp, pauseApp and
 * destroyApp each dispatch on the current mode. A background thread counts timeout down during
 * session mode and, at zero, forces a return to mode 0. Flags are read from application properties
 * at construction, and static fields let other classes reach the instance, the canvas and the
 * session.
 */
package app.deck;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class DeckMIDlet extends MIDlet implements Runnable {
    public static DeckMIDlet instance;
    public static MainCanvas screen;
    public static volatile AppLifecycle session;
    /**
     * Remaining session time in milliseconds; run decrements it, and a value of 0 stops startTimer
     * from creating a thread.
     */
    public static int timeout;
    /**
     * run loops only while this field still names the running thread, so setting it to null or
     * replacing it ends the countdown.
     */
    private static volatile Thread timer;
    private Displayable lastDisplayable;
    private int mode;
    private static volatile boolean destroyed;
    public static boolean trialEnabled;
    public static boolean lcEnabled;
    public static boolean bfEnabled;
    public static boolean bfInfoEnabled;
    public static boolean bgiEnabled;
    public static boolean bgiInfoEnabled;
    
    public DeckMIDlet() {
        instance = this;
        trialEnabled   = getBoolProperty( "JG-XP-T" );
        lcEnabled      = getBoolProperty( "JG-XP-LC" );
        bfEnabled      = getBoolProperty( "JG-XP-BF" );
        bfInfoEnabled  = getBoolProperty( "JG-XP-BF-I" );
        bgiEnabled     = getBoolProperty( "JG-XP-BGI" );
        bgiInfoEnabled = getBoolProperty( "JG-XP-BGI-I" );
        resetTimeout();
    }
    
    private void resetTimeout() {
        // 5 * 60 * 1000 = 300000 ms, five minutes of timed session play.
        timeout = 5 * 60 * 1000;
    }
    
    public void startApp() {
        if ( mode == 0 ) {
            // The first start creates the canvas and shows it directly. Later resumes re-notify
            // the existing canvas and mark the current page dirty so it repaints.
            if ( screen == null ) {
                screen = new MainCanvas();
                Display.getDisplay( this ).setCurrent( screen );
            } else {
                screen.showNotify();
                if ( MainCanvas.currentPage != null ) {
                    MainCanvas.currentPage.dirty = true;
                }
            }
        } else {
            if ( session != null ) {
                session.startSafely();
            }
        }
    }
    
  public void pauseApp() {
    if ( mode == 0 ) {
      if ( screen != null ) {
        screen.hideNotify();
      }
    } else {
      if ( session != null ) {
        session.pauseSafely();
      }
    }
  }
  
  public void destroyApp( boolean arg ) {
    if ( !destroyed ) {
      // Set before any other work, so a second call, for example through quit, does nothing.
      destroyed = true;
      try {
        if ( session != null ) {
          screen.saveElapsed();
          AppLifecycle s = session;
          // Cleared before onStop runs, so startApp and pauseApp stop dispatching to the session
          // being stopped.
          session = null;
          s.stopSafely(true);
        }
      } catch ( Throwable t ) {}
      instance = null;
      timer = null;
      System.gc();
      screen.changeState(3);
    }
  }
  
  public void quit() {
    destroyApp(true);
  }
  
  public static void checkLicense() {
    byte flag = 0;
    final String l = getAppProperty2( "JG-XP-L" );
    if ( ( l == null ) || ( l.equals("") ) ) {
      flag |= 1;
    }
    if ( !( ( ( flag & 1 ) != 0 ) ) ) {
      return;
    }
  }
  
  public void setMode( int m, boolean startTimer ) {
    if ( this.mode == m ) {
      return;
    }
    // Leaving session mode saves the session's current Displayable, so a later switch back to mode
    // 1 can show it again.
    if ( this.mode == 1 ) {
      this.lastDisplayable = Display.getDisplay(this).getCurrent();
    }
    // Runs while mode still holds the old value, so it pauses the mode being left; startApp below
    // runs after the switch and starts the new mode.
    pauseApp();
    ScreenSwitcher.show(null);
    this.mode = m;
    if ( this.mode == 0 ) {
      DeckState.active = true;
      screen.saveElapsed();
    } else {
      DeckState.active = false;
      if ( session == null ) {
        // The returned GameScreen is not kept here: constructing it runs the AppLifecycle
        // constructor, which stores it in session.
        createSession();
      }
      if ( startTimer ) {
        startTimer();
      }
    }
    startApp();
    if ( mode == 0 ) {
      screen.initPage();
      ScreenSwitcher.show(screen);
    } else {
      if ( lastDisplayable != null ) {
        ScreenSwitcher.show(lastDisplayable);
      }
    }
  }
  
  private AppLifecycle createSession() {
    return new GameScreen();
  }
  
  private void startTimer() {
    if ( timer == null && timeout != 0 ) {
      timer = new Thread( this );
      timer.start();
    }
  }
  
  public void run() {
    long start = System.currentTimeMillis();
    // Each pass subtracts the wall-clock time since the previous pass, so a sleep that overruns
    // still counts in full.
    while ( Thread.currentThread() == timer ) {
      long last = start;
      start = System.currentTimeMillis();
      timeout -= ( start - last );
      if ( timeout > 0 ) {
        try {
          // Sleeps 2 s while more than 4 s remain, then half the remainder. With 3000 ms left it
          // sleeps 1500, then about 750, and so on until timeout drops to 0 or below.
          if ( timeout > 4000 ) {
            Thread.sleep( 2000 );
          } else {
            Thread.sleep( timeout >> 1 );
          }
        } catch ( Throwable t ) {}
        continue;
      }
      // Clearing timer lets startTimer create a fresh thread for the next timed session before the
      // switch back to mode 0.
      if ( Thread.currentThread() == timer ) {
        DeckMIDlet.timer = null;
        // The next timed play gets the full time again.
        resetTimeout();
        MainCanvas.pending = true;
        setMode( 0, true );
      }
      break;
    }
  }
  
    public static String getAppProperty2( String id ) {
        String value = ( instance != null ) ? instance.getAppProperty( id ) : null;
        if ( value == null ) {
            return "";
        }
        return value;
    }
    
    public static boolean getBoolProperty(String id){
        String value = getAppProperty2( id );
        if ( value == null ) {
            return false;
        }
        // Only "y", in either case and with surrounding spaces ignored, counts as true; "yes" or
        // "true" give false.
        return value.toLowerCase().trim().equals("y"); 
    }
    
    public static int getIntProperty(String id) {
        String value = getAppProperty2( id );
        if ( value == null ) {
            return 0;
        }
        // The property must hold a decimal integer. A missing one comes back as "", which parseInt
        // rejects with NumberFormatException.
        return Integer.parseInt( value.toLowerCase().trim() );
    }
    
    /**
     * ScreenSwitcher's constructor only initialises itself when this returns 535.
     */
    public static int getVersion() {
        return 535;
    }
}
