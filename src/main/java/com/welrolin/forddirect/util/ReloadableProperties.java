package com.welrolin.forddirect.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
  * Properties which can be reloaded (and which are thread-safe for reads and writes).
  * The data is kept in a private map of shared strings, saving memory.
  */
public final class ReloadableProperties extends Properties
 {
     public static final long serialVersionUID = 1L;

    // Logger
    private static final Logger LOGGER = Logger.getLogger(ReloadableProperties.class);	 

   private final String m_sourceLocation; // classpath location; m_file may later be resolved from it to an absolute file pathname
    // HashMap is simpler and faster than Hashtable and has all of the features we need here.
     private HashMap m_data;
     // Resolved lazily by getSourceFile and cached after that.
     private File m_file;
     // For ensuring atomicity of read/write operations on data structures that may be updated simultaneously
     private BlockMutex m_mutex = new BlockMutex();
     /**
      * Constructs a new ReloadableProperties object from the specified
      * source location and an empty data container.
      *
      * @param sourceLocation the classpath location of the properties resource
      */
     protected ReloadableProperties( String sourceLocation )
     {
         m_data = new HashMap();
         m_sourceLocation = sourceLocation;
     }
     private ReloadableProperties( ReloadableProperties p )
     {
         this( p.m_sourceLocation );
         // Shallow copy: the map is new but key and value strings are shared with the source.
         m_data = (HashMap) p.m_data.clone();
     }
     public File getSourceFile() throws IOException
     {
         if ( m_file == null )
             m_file = PropertiesLoader.findInClasspath( m_sourceLocation );
         return m_file;
     }
     /**
      * Only serialises reload calls against each other; readers are not blocked during the swap.
      */
     public synchronized void reload() throws IOException
     {
         PropertiesLoader.loadFromClasspath( m_sourceLocation, this );
     }
     /** This is the safer method to use if you're concerned about simultaneous reload attempts. The regular reload method allows
      * for multiple simultaneous data resets, which introduces a possibility that the system might use a data structure of mixed
      * provenance (i.e. some data set by reload attempt 1, some set by reload attempt 2) for some period of time.
      * @throws IOException
      */

     public void safeReload() throws IOException
     {
    	 // Waits until all readers inside enter/exit have left and blocks new readers until
    	 // release.
    	 m_mutex.acquire();
    	 try
    	 {
    		 PropertiesLoader.loadFromClasspath(  m_sourceLocation, this );
    	 }
    	 finally
    	 {
    		 m_mutex.release();
    	 }
     }
     /**
      * Synchronized alongside reload, so a reload swap and a direct setData never interleave.
      */
     protected synchronized void setData( HashMap d )
     {
         m_data = d;
     }
     public String getSourceLocation()
     {
         return m_sourceLocation;
     }
     public boolean getBoolean( String property, boolean defaultValue )
     {
         String s = getProperty( property );
         // Only "true" in any case counts as true; any other present value is false.
         return ( s == null ) ? defaultValue : "true".equalsIgnoreCase( s );
     }
     public boolean getBoolean( String property )
     {
         return getBoolean( property, false );
     }
     // Implement the methods of java.util.Properties to simply access the private data map.
     public String getProperty( String key)
     {
    	 // No finally: if get threw, exit would never run and a later acquire would block.
    	 m_mutex.enter();
    	 String value = (String) m_data.get(key);
    	 m_mutex.exit();
    	 return(value);
     }
     public String getProperty( String key, String defaultValue )
     {
         String val = getProperty( key );
         return val == null ? defaultValue : val;
     }
     public Enumeration propertyNames()
     {	
    	 m_mutex.enter();
    	 // Returns a live key view; later iteration runs outside the mutex, so a concurrent put
    	 // can cause ConcurrentModificationException.
    	 Collection keySet = m_data.keySet();
         m_mutex.exit();
    	 return Collections.enumeration( keySet );
     }
     public void list( PrintStream out )
     {
         PrintWriter writer = new PrintWriter( out );
         list( writer );
         writer.flush();
     }
     public void list( PrintWriter out )
     {
         final int maxLength = 40;
         final int substringLength = maxLength - 3;
         String key, val;
         // Holds an enter across the loop, so safeReload cannot swap data mid-listing; the nested
         // enter from propertyNames is allowed.
         m_mutex.enter();
         out.println( "-- listing properties --" );
         for ( Enumeration e = propertyNames(); e.hasMoreElements(); )
         {
             key = (String) e.nextElement();
             val = (String) m_data.get( key );
             if ( val.length() > maxLength )
                 val = val.substring( 0, substringLength ) + "...";
             out.println( key + "=" + val );
         }
         m_mutex.exit();
     }
     public int size()
     {
         m_mutex.enter();
         int size = m_data.size();
         m_mutex.exit();
         return size;
     }
     public boolean isEmpty()
     {
         return size() == 0;
     }
     public Enumeration keys()
     {
         return propertyNames();
     }
     public Enumeration elements()
     {
         m_mutex.enter();
         Collection values = m_data.values();
         m_mutex.exit();
         return Collections.enumeration( values );
     }
     public boolean contains( Object value )
     {
         m_mutex.enter();
         boolean contains = m_data.containsValue(value);
         m_mutex.exit();
         return contains;
     }
     public boolean containsValue( Object value )
     {
         return contains( value );
     }
     public boolean containsKey( Object key )
     {
         m_mutex.enter();
         boolean containsKey = m_data.containsKey( key );
         m_mutex.exit();
         return containsKey;
     }
     public Object get(Object key)
     {
         m_mutex.enter();
         Object value = m_data.get(key);
         m_mutex.exit();
         return value;
     }
     // Only String keys and values are accepted.
     public Object put( Object key, Object value )
     {
         // Uses exact class equality, so null key or value throws NullPointerException before this
         // message.
         if ( !(key.getClass().equals(String.class)) || !(value.getClass().equals(String.class)) ) {
        	 throw new IllegalArgumentException( "Key and Value must both be of type java.lang.String" );
         }
         m_mutex.enter();
         Object result = m_data.put( key, value );
         m_mutex.exit();
         return result;
     }
     public Object remove( Object key )
     {
         m_mutex.enter();
         Object result = m_data.remove( key );
         m_mutex.exit();
         return result;
     }
     /**
      * Each entry goes through put, so a non-String entry stops the copy with earlier entries
      * already added.
      */
     public void putAll( Map t )
     {
         Map.Entry e;
         for ( Iterator i = t.entrySet().iterator(); i.hasNext(); )
         {
             e = (Map.Entry) i.next();
             put( e.getKey(), e.getValue() );
         }
     }
     public void clear()
     {
         m_mutex.enter();
         m_data.clear();
         m_mutex.exit();
     }
     // Returns a new instance holding a copy of the data map.
     public Object clone()
     {
         return new ReloadableProperties( this );
     }
     public synchronized String toString()
     {
         int max = size() - 1;
         StringBuffer buf = new StringBuffer();
         Iterator it = entrySet().iterator();
         buf.append( "{" );
         // Loop bound comes from size taken separately from the iterator, so the counts can
         // disagree under concurrent change.
         for ( int i = 0; i <= max; i++ )
         {
             Map.Entry e = (Map.Entry) it.next();
             buf.append( e.getKey() + "=" + e.getValue() );
             if ( i < max )
                 buf.append( ", " );
         }
         buf.append( "}" );
         return buf.toString();
     }
     public Set keySet()
     {
         m_mutex.enter();
         Set keySet = m_data.keySet();
         m_mutex.exit();
         return keySet;
     }
     public Set entrySet()
     {
         m_mutex.enter();
         Set entrySet = m_data.entrySet();
         m_mutex.exit();
         return entrySet;
     }
     public Collection values()
     {
         m_mutex.enter();
         Collection collection = m_data.values();
         m_mutex.exit();
         return collection;
     }
     public synchronized boolean equals(Object o)
     {
         m_mutex.enter();
         // Compares the inner map to o, so equality holds against a plain Map with the same
         // entries.
         boolean equals = m_data.equals(o);
         m_mutex.exit();
         return equals;
     }
     public synchronized int hashCode()
     {
         m_mutex.enter();
         int hashCode = m_data.hashCode();
         m_mutex.exit();
         return hashCode;
     }
     /**
      * Copies all of the mappings from this object into another Properties object.
      *
      * @param p the target Properties object
      */
     public void copyInto( Properties p )
     {
         Object key;
         for ( Enumeration keys = keys(); keys.hasMoreElements(); )
         {
             key = keys.nextElement();
             p.put( key, get( key ) );
         }
     }
     public void save( OutputStream out, String header )
     {
         try
         {
             store( out, header );
         }
         catch ( IOException e )
         {
        	 LOGGER.error("Properties file is null " + e.getMessage(), e);
         }
     }
     public void store( OutputStream out, String header ) throws IOException
     {
         Properties p = new Properties();
         copyInto( p );
         p.store( out, header );
     }
     public void store() throws IOException
     {
         try ( FileOutputStream out = new FileOutputStream( getSourceFile() ) )
         {
             store( out, null );
         }
     }
     public void load( InputStream inStream ) throws IOException
     {
         // Loading only happens through reload so strings are interned and the map is swapped as a
         // whole.
         throw new NoSuchMethodError( "Propertes.load not available on ReloadableProperties objects; use the reload method." );
     } 		
 }
