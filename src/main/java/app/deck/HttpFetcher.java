/*
 * Performs one HTTP GET, or a POST when body is set, on its own thread and passes the status and
 * response bytes to BaseCanvas.onHttpResponse. The owner's activeFetcher field works as a cancel
 * switch. run checks it before connecting, before sending, before reading and on every read, and
 * reports back only while it still names this fetcher. Progress is kept in the volatile
 * contentLength and received fields so it can be read from other threads. The caller sets owner,
 * url and, if needed, headers and body before start. The streams and connection are closed at the
 * end whatever the outcome.
 */
package app.deck;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import jg.buffer.PrefetchInputStream;

class HttpFetcher extends Thread {
  BaseCanvas owner;
  String url;
  String headers;
  volatile byte[] body;
  volatile int contentLength = -1;
  volatile int received;
  volatile HttpConnection connection;
  volatile InputStream input;
  volatile OutputStream outputStream;
  
  public void run() {
    // status holds a negative code for the last stage reached, so a failure reports where it
    // stopped: -9 before connecting, -11 after connecting, -13 while sending, -12 while reading. A
    // completed run reports the real response code instead.
    int status = -9;
    byte[] content = null;
    try
    {
      if ( this.owner.activeFetcher != this )
      {
        throw new Exception();
      }
      // 1 and 3 are Connector.READ and READ_WRITE; only a POST needs an output stream.
      int conMode = this.body == null ? 1 : 3;
      this.connection = ((HttpConnection)Connector.open( this.url, 
                                                         conMode, 
                                                         true ));
      this.connection.setRequestMethod( this.body == null ? "GET" : "POST" );
      status = -11;
      if ( this.body != null )
      {
        this.connection.setRequestProperty( "Content-Type", 
                                            "application/octet-stream" );
      }
      // headers are "name: value" lines separated by '\n'
      if ( this.headers != null )
      {
        int limitIdx;
        // Each pass takes the text from idx up to the next ':' as the name and the rest of that
        // line as the value. For "A: 1\nB: 2" it sets A=1 and then B=2. Parsing stops at the first
        // line with no colon.
        for ( int idx = 0; idx < this.headers.length(); idx = limitIdx + 1 )
        {
          int sepIdx = this.headers.indexOf( ':', idx );
          if ( sepIdx < 0 )
          {
            break;
          }
          limitIdx = this.headers.indexOf( '\n', sepIdx );
          if ( limitIdx < 0 )
          {
            // The last line may lack a trailing newline, so it runs to the end of the string.
            limitIdx = this.headers.length();
          }
          String name = this.headers.substring( idx, sepIdx ).trim();
          String value = this.headers.substring( sepIdx + 1, limitIdx ).trim();
          this.connection.setRequestProperty( name, value );
        }
      }
      if ( this.body != null )
      {
        if ( this.owner.activeFetcher != this )
        {
          throw new Exception();
        }
        status = -13;
        
        this.connection.setRequestProperty( "Content-Length", 
                                            Integer.toString( this.body.length ) );
        this.outputStream = 
          ((OutputConnection)this.connection).openOutputStream();
        this.outputStream.write( this.body );
        try
        {
          this.outputStream.close();
        }
        catch ( Throwable ignored ) {}
        this.outputStream = null;
        // Dropping body after sending lets the request data be garbage-collected while the
        // response downloads.
        this.body = null;
      }
      int resCode = 200;
      // If getResponseCode throws, 200 is assumed and the body is still read.
      try {
        resCode = this.connection.getResponseCode();
      } catch ( Exception e ) {}
      // A non-200 code is reported even if reading fails later; 200 becomes -12 until the body is
      // fully read.
      status = resCode != 200 ? resCode : -12;
      
      this.input = ((InputConnection)this.connection).openInputStream();
      this.contentLength = -1;
      try
      {
        // The length is tried three ways in turn: getHeaderFieldInt, then parsing the raw header
        // text, then ContentConnection.getLength. -1 means the length is unknown.
        this.contentLength = this.connection.getHeaderFieldInt( "Content-Length", 
                                                                -1 );
      }
      catch ( Throwable ignored ) {}
      if ( this.contentLength < 0 )
      {
        String szContentLength = this.connection.getHeaderField( "Content-Length" );
        try
        {
          if ( szContentLength != null )
          {
            this.contentLength = Integer.parseInt( szContentLength.trim() );
          }
        }
        catch ( Throwable ignored ) {}
      }
      if ( this.contentLength < 0 )
      {
        try
        {
          this.contentLength = ((int)((ContentConnection)this.connection).getLength());
        }
        catch ( Throwable ignored ) {}
      }
      if ( this.owner.activeFetcher != this )
      {
        throw new Exception();
      }
      // With a known length, the body is read in chunks until received reaches contentLength, the
      // stream ends, or the fetch is cancelled. There is a 25 ms pause before and after each read.
      if ( this.contentLength > 0 )
      {
        BaseCanvas.sleepMillis( 25L );
        ByteArrayOutputStream data = new ByteArrayOutputStream( 1024 );
        byte[] chunk = new byte[1024];
        while ( (this.owner.activeFetcher == this) && ( this.received < this.contentLength ) )
        {
          int read = this.input.read( chunk, 0, Math.min( chunk.length, readChunkSize() ) );
          if ( read == -1 )
          {
            break;
          }
          data.write( chunk, 0, read );
          this.received += read;
          BaseCanvas.sleepMillis( 25L );
        }
        content = data.toByteArray();
      }
      else
      {
        // With an unknown or zero length, the body is read one byte at a time through
        // PrefetchInputStream until end of stream, and received tracks the bytes collected.
        this.input = new PrefetchInputStream( this.input );
        ByteArrayOutputStream data = new ByteArrayOutputStream( 1024 );
        int read;
        while ( (this.owner.activeFetcher == this) && ((read = this.input.read()) != -1) )
        {
          data.write( read );
          this.received = data.size();
        }
        content = data.toByteArray();
      }
      status = resCode;
    }
    catch ( Throwable t )
    {
      // A SecurityException reports -15; any other failure keeps the stage code. In both cases
      // received becomes -1.
      if ( (t instanceof SecurityException) )
      {
        status = -15;
      }
      this.received = -1;
    }
    try
    {
      // A cancelled fetch reports nothing; callback exceptions are swallowed so the streams are
      // still closed.
      if ( this.owner.activeFetcher == this )
      {
        BaseCanvas.onHttpResponse( this.owner, 
                                     status, 
                                     content );
      }
    }
    catch ( Throwable ignored) {}
    closeStreams();
  }
  
  private int readChunkSize()
  {
    int available;
    try
    {
      available = this.input.available();
    }
    catch ( Exception e )
    {
      available = 0;
    }
    if ( available <= 0 )
    {
      available = 1024;
    }
    // Reads what available() reports, or 1024 if it reports nothing, and never more than remains.
    // For example, 5000 available with 300 left gives 300.
    return Math.min( available, this.contentLength - this.received );
  }
  
  /**
   * Each close has its own try so one failure does not skip the rest. Fields are nulled only after
   * a successful close.
   */
  synchronized void closeStreams()
  {
    try
    {
      if ( this.outputStream != null )
      {
        this.outputStream.close();
        this.outputStream = null;
      }
    }
    catch ( Throwable ignored ) {}
    try
    {
      if ( this.input != null )
      {
        this.input.close();
        this.input = null;
      }
    }
    catch ( Throwable ignored ) {}
    try
    {
      if ( this.connection != null )
      {
        this.connection.close();
        this.connection = null;
      }
    }
    catch ( Throwable ignored ) {}
  }
}
