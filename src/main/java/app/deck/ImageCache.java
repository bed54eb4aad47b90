/*
 * Keeps decoded images in parallel arrays, where images, names and times share a slot index. put
 * reserves a slot for a name, evicting the slot with the oldest time when none is free, and get
 * refreshes the time on each access. Image bytes arrive later. loadBundled reads a JAR resource
 * once a jar-prefixed name has been added, and load reads a stream supplied by the caller. After
 * load, the net-prefixed names still lacking images are listed in a request sent through
 * DeckScreen.canvas.sendRequest.
 */
package app.deck;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Fixed-capacity cache evicted by oldest access time; freeSlots is the number of unused slots.
 */
public class ImageCache
{
  Image[] images;
  String[] names;
  long[] times;
  int freeSlots;
  private boolean dirty;
  
    static final String[] PREFIXES = new String[]{ "jar", "net" };
  
  public ImageCache()
  {
    int capacity;
    
    // Capacity comes from the JG-XP-ICS property, which must parse as an integer.
    capacity = Integer.parseInt( DeckMIDlet.getAppProperty2( "JG-XP-ICS" ) );
    
    this.images = new Image[capacity];
    this.names = new String[capacity];
    this.times = new long[capacity];
    this.freeSlots = capacity;
    this.dirty = false;
  }
  
  public int put( String name, long time, DeckScreen screen )
  {
    // A name already present keeps its slot, and its time is not updated.
    int slot = DeckScreen.indexOfString( this.names, name );
    if ( slot >= 0 )
    {
      return slot;
    } 
    if ( this.freeSlots == 0 )
    {
      long temp;
      long oldest;
      
      temp = 9223372036854775807L;
      oldest = 9223372036854775807L;
      // Linear scan for the smallest time; ties keep the lowest index. A slot whose image failed
      // to decode has time 0, so it is chosen first.
      for ( int i = 0; i < this.times.length; i++ )
      {
        temp = this.times[i];
        if ( temp < oldest )
        {
          slot = i;
          oldest = temp;
        }
      }
      this.images[slot] = null;
      this.names[slot] = null;
      this.times[slot] = 9223372036854775807L;
      
      // The screen is told about the slot index before a new name reuses it.
      screen.clearImageSlot( slot );
    }
    else
    {
      slot = 0;
      // A null name must exist here, because freeSlots > 0 counted free slots.
      while ( this.names[slot] != null )
      {
        slot++;
      }
      this.freeSlots -= 1;
    }
    this.names[slot] = name;
    this.times[slot] = time;
    
    // Names starting "jar/" give 0 and are loaded by loadBundled; "net/" gives 1 and is requested
    // by requestMissingImages.
    int cacheSource = prefixIndex( name );
    switch ( cacheSource )
    {
    case 0: 
      // Marks that loadBundled has a bundled image to load; net names wait for
      // requestMissingImages after load.
      this.dirty = true;
      break;
    default:
      break;
    }
    return slot;
  }
  
  public static int prefixIndex( String s )
  {
    for ( int i = 0; i < PREFIXES.length; i++ )
    {
      // Matches only when the first '/' is at index 3. So "jar/a.png" gives 0, "net/b.png" gives
      // 1, and "jarx/a" or "img/a" give -1.
      if ( (s.indexOf( "/" ) == 3) && ( s.startsWith( PREFIXES[i] ) ) )
      {
        return i;
      }
    }
    return -1;
  }
  
  public Image get( int slot, long time )
  {
    // A negative slot, such as a failed lookup, returns null without touching times.
    if ( slot < 0 )
    {
      return null;
    }
    this.times[slot] = time;
    return this.images[slot];
  }
  
  public void loadBundled( DeckScreen screen )
  {
    if ( this.dirty )
    {
      DataInputStream in = null;
      try
      {
        // The resource name is the JG-XP-RES-P value between a leading '/' and a trailing "i"; a
        // value of "p" gives "/pi".
        String resName = "/" + DeckMIDlet.getAppProperty2( "JG-XP-RES-P" ) + "i";
        
        in = new DataInputStream( getClass().getResourceAsStream( resName ) );
        loadEntries( in, screen, true );
      }
      catch ( Throwable t )
      {
        t.printStackTrace();
      }
      finally
      {
        if ( in != null ) {
          try
          {
            in.close();
          }
          catch ( Throwable ignored ) {}
        }
      }
      // Cleared even after a failure, so a broken resource is not re-read on every call.
      this.dirty = false;
    }
  }
  
  public void requestMissingImages()
  {
    int count = 0;
    int size = 0;
    for ( int i = 0; i < this.images.length; i++ )
    {
      if ( (this.images[i] == null) && (this.names[i] != null) && 
        (prefixIndex( this.names[i] ) == 1) )
      {
        count++;
        // Each name is counted as 2 bytes of length plus one per character, and 2 more bytes hold
        // the count. Two 9-character names need 2 + 11 + 11 = 24 bytes.
        size += 2 + this.names[i].length();
      }
    }
    if ( count > 0 )
    {
      size += 2;
      // BaseCanvas's shared write buffer is swapped for a private one and restored afterwards, so
      // any data the caller was building there survives.
      byte[] oldBufData = BaseCanvas.writeBuffer;
      int oldBufPos = BaseCanvas.writePos;
      
      byte[] bufData = new byte[size];
      BaseCanvas.writeBuffer = bufData;
      BaseCanvas.writePos = 0;
      
      
      BaseCanvas.writeShort( (short)count );
      
      int j = 0;
      // The second pass uses the same filter as the first, so the names written match count.
      for ( int max = this.images.length; j < max; j++ )
      {
        if ( (this.images[j] == null) && (this.names[j] != null) && 
          (prefixIndex( this.names[j] ) == 1) )
        {
          BaseCanvas.writeString( this.names[j] );
        }
      }
      BaseCanvas.writeBuffer = oldBufData;
      BaseCanvas.writePos = oldBufPos;
      
      DeckScreen.canvas.sendRequest( (byte)1, bufData, false, 0, false );
    }
  }
  
  public void release()
  {
  }
  
  public void load( DataInputStream in, DeckScreen screen )
    throws IOException
  {
    loadEntries( in, screen, false );
  }
  
  private void loadEntries( DataInputStream in, DeckScreen screen, boolean bundled )
    throws IOException
  {
    byte[] bytes = null;
    // The stream is a short count, then for each entry a UTF name, an int length and that many
    // image bytes.
    short count = in.readShort();
    for ( int i = 0; i < count; i++ )
    {
      String name = in.readUTF();
      int slot = DeckScreen.indexOfString( this.names, name );
      if ( slot < 0 )
      {
        // Unknown names and already-loaded slots still consume their payload, which keeps the
        // stream aligned on the next entry.
        in.skipBytes( in.readInt() );
      }
      else if ( this.images[slot] == null )
      {
        int len = in.readInt();
        bytes = new byte[len];
        in.readFully( bytes );
        try
        {
          this.images[slot] = Image.createImage( bytes, 0, bytes.length );
        }
        catch ( Throwable t )
        {
          t.printStackTrace();
          // The empty name has no prefix, so this slot is never requested again, and time 0 makes
          // it the first to be evicted.
          this.names[slot] = "";
          this.times[slot] = 0L;
        }
        // Set even when decoding failed, so the screen redraws with whatever state the slot now
        // has.
        screen.dirty = true;
        bytes = null;
      }
      else
      {
        in.skipBytes( in.readInt() );
      }
    }
    // A bundled load never triggers a network request; an empty stream doesn't either.
    if ( (!bundled) && (count > 0) )
    {
      requestMissingImages();
    }
  }
}
