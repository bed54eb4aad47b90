/*
 * Wraps a wireless-messaging connection with background sending and receiving plus a text-entry
 * command handler. send queues a message in outbox and returns its identity hash; one lazily
 * started thread sends the queue and records each result for getStatus. Incoming-message
 * notifications add a token to receiveQueue and wake the receive loop, which appends message and
 * status pairs to inbox. run serves both roles and chooses one by checking whether the current
 * thread is receiveThread. close nulls the connection, which ends both loops within their 2 s
 * wait. Every operation updates status.
 */
package app.deck;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageChannel implements Runnable, CommandListener, MessageListener {
  private MessageConnection connection;
  
  private int status;
  
  private volatile Thread sendThread;
  private final Vector outbox    = new Vector();
  private Hashtable sentStatus   = new Hashtable();
  private volatile Thread receiveThread;
  private Vector inbox           = new Vector();
  private final Vector receiveQueue = new Vector();
  
  private static TextBox textBox;
  private String text;
  
  private Command okCommand;
  
  private BaseCanvas screen;
  
  private MessageChannel( String addr )
  {
    try
    {
      this.connection = ((MessageConnection)Connector.open( addr ));
      this.status = 1;
    }
    catch ( Throwable th )
    {
      this.status = errorCode( th );
    }
  }
  
  /**
   * Maps failures to codes: -1 security, -6 interrupted or no connection, -5 other I/O, -4 out of
   * memory, -2 anything else. Because the connection is still null inside the constructor, any
   * non-security failure to open gives -6.
   */
  private int errorCode( Throwable th )
  {
    int ret = -2;
    if ( (th instanceof SecurityException) ) {
      ret = -1;
    } else if ( ((th instanceof InterruptedIOException)) || (this.connection == null) ) {
      ret = -6;
    } else if ( (th instanceof IOException) ) {
      ret = -5;
    } else if ( (th instanceof OutOfMemoryError) ) {
      ret = -4;
    }
    return ret;
  }
  
  public static MessageChannel open( String addr ) {
    return new MessageChannel(addr);
  }
  
  public Message newMessage( String type ) {
    Message ret = null;
    if ( this.connection != null ) {
      try {
        ret = this.connection.newMessage( type );
        this.status = 1;
      } catch ( Throwable th ) {
        this.status = errorCode( th );
      }
    } else {
      this.status = -6;
    }
    return ret;
  }
  
  public final void run() {
    if ( (this.receiveThread != null) && ( this.receiveThread == Thread.currentThread() ) ) {
      while ( this.connection != null ) {
        try {
          if ( receiveQueue.size() > 0 ) {
            receiveQueue.removeElementAt( 0 );
            // inbox holds pairs: a received message followed by Integer 1, or null followed by an
            // error code.
            inbox.addElement( this.connection.receive() );
            inbox.addElement( new Integer(1) );
          } else {
            synchronized ( receiveQueue ) {
              // The wait is bounded at 2 s so the loop sees a connection nulled by close.
              receiveQueue.wait( 2000L );
            }
          }
        } catch ( Throwable th ) {
          if ( !(th instanceof InterruptedException) ) {
            inbox.addElement( null );
            int errcode = errorCode( th );
            inbox.addElement( new Integer(errcode) );
          }
        }
      }
    } else {
      while ( this.connection != null ) {
        if ( this.outbox.size() > 0 ) {
          // Messages go out one at a time in queue order, each result stored before the next is
          // taken.
          Message msg = (Message)this.outbox.elementAt( 0 );
          this.outbox.removeElementAt( 0 );
          int status = 1;
          try {
            this.connection.send( msg );
          } catch ( Throwable th ) {
            status = errorCode( th );
          }
          // Keyed by the identity hash that send returned; getStatus removes the entry.
          this.sentStatus.put( new Integer( System.identityHashCode( msg ) ),
                               new Integer( status ) );
        } else {
          synchronized ( this.outbox ) {
            try {
              this.outbox.wait( 2000L );
            } catch ( Throwable th ) {}
          }
        }
      }
    } 
  }
  
  public final void notifyIncomingMessage( MessageConnection conn ) {
    // Each notification adds one token, so the receive loop calls receive once per incoming
    // message.
    this.receiveQueue.addElement( null );
    synchronized ( this.receiveQueue ) {
      this.receiveQueue.notify();
    }
  }
  
  public int send( Message msg ) {
    // The id is returned before the message is actually sent, so getStatus gives 0 until the send
    // thread records a result.
    int msgId = System.identityHashCode( msg );
    if ( this.connection != null ) {
      this.status = 1;
      // Only the first send starts the thread; later sends just queue and wake it.
      if ( this.sendThread == null ) {
        this.sendThread = new Thread( this );
        this.sendThread.start();
      }
      // Queued before notify, so a woken loop always finds the message.
      this.outbox.addElement( msg );
      synchronized ( this.outbox ) {
        this.outbox.notify();
      }
    } else {
      this.status = -6;
    }
    
    return msgId;
  }
  
  public void close() {
    if ( this.connection != null ) {
      try {
        this.status = 1;
        this.connection.close();  
      } catch( Throwable th ) {
        this.status = errorCode( th );
      }
      // Nulling the connection is what ends the send and receive loops, each within one 2 s wait.
      this.connection = null;
    }
  }
  
  public int getStatus( int msgId ) {
    Integer status = (Integer)this.sentStatus.remove( new Integer( msgId ) );
    // The entry is removed on read. So 0 means either not yet sent or already collected, and 1
    // means sent.
    return status != null ? status.intValue() : 0;
  }
  
  public void commandAction( Command c, Displayable dis ) {
    if ( c == this.okCommand ) {
      this.text = MessageChannel.textBox.getString();
    }
    // Any command other than ok leaves text as "", so takeText can tell a cancelled entry ("")
    // from one not yet finished (null).
    if ( this.text == null ) {
      this.text = "";
    }
    Display.getDisplay( this.screen.midlet ).setCurrent( this.screen );
  }
  
  public String takeText() {
    // Each answer is handed out once; later calls return null until the next command.
    String ret = this.text;
    if ( this.text != null ) {
      this.text = null;
    }
    return ret;
  }
}
