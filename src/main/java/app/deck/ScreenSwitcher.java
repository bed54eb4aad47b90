/*
 * Switches the current Displayable on the UI thread and blocks the caller until it is shown. show
 * builds a switcher and queues it with callSerially so run calls setCurrent on the event thread.
 * It then polls every 10 ms for up to 10000 ticks, about 100 s, until the target is current. A
 * null target makes the switcher itself, a blank canvas that ignores keys, the target.
 */
package app.deck;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ScreenSwitcher extends Canvas implements Runnable {
    MIDlet midlet;
    Displayable target;
    
    public ScreenSwitcher( MIDlet midlet, Displayable dis ) {
        // proceeds only when getVersion() returns 535
        if ( ( DeckMIDlet.getVersion() ^ -536 ) != -1 ) {
            DeckMIDlet.checkLicense();
            return;
        }
        this.midlet = midlet;
        if ( dis == null ) {
            this.target = this;
        } else {
            this.target = dis;
        }
    }
    
    public static void show( Displayable dis ) {
        new ScreenSwitcher( DeckMIDlet.instance, dis ).waitUntilShown();
    }
    
    private void waitUntilShown() {
        Display.getDisplay( this.midlet ).callSerially( this );
        int ticks = 0;
        do {
            ticks++;
            try {
                Thread.sleep( 10 );
            } catch ( Exception ex ) {}
        } while( ( Display.getDisplay( this.midlet ).getCurrent() != 
                target ) && ( ticks < 10000 ) );
        // If the target shown is MainCanvas, its current page is marked dirty so it repaints after
        // the switch.
        if ( ( Display.getDisplay( this.midlet ).getCurrent() == target ) &&
                ( target == DeckMIDlet.screen ) &&
                ( DeckMIDlet.screen !=  null ) && 
                ( MainCanvas.currentPage != null ) ) {
                    MainCanvas.currentPage.dirty = true;
        }
    }
    
    public void run() {
        Display.getDisplay( this.midlet ).setCurrent( this.target );
    }
    
    protected void paint(Graphics g) {}
    
    protected void keyPressed( int keyCode ) {}
    protected void keyReleased( int keyCode ) {}
    protected void keyRepeated( int keyCode ) {}
    protected void hideNotify() {}
    protected void showNotify() {}
}
