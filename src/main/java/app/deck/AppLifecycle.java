/*
 * Base for the mode-1 session. Constructing any subclass registers it in DeckMIDlet.session, and
 * DeckMIDlet then drives onStart, onPause and onStop through the package-private wrappers below.
 */
package app.deck;

import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AppLifecycle
{
  public AppLifecycle()
  {
    DeckMIDlet.session = this;
  }
  
  public void quit() {
    DeckMIDlet.instance.quit();
  }
  
  void startSafely() {
    try {
      onStart();
    } catch ( MIDletStateChangeException e ) {
      // The failure is rethrown unchecked with only its message, so startApp callers need no
      // throws clause.
      throw new RuntimeException( e.getMessage() );
    }
  }
  
  void pauseSafely() {
    onPause();
  }
  
  void stopSafely( boolean b ) {
    try {
      onStop( b );
    } catch ( Throwable t ) {}
  }
  
  protected abstract void onStart() throws MIDletStateChangeException;
  
  protected abstract void onPause();
  
  protected abstract void onStop( boolean b );
}
