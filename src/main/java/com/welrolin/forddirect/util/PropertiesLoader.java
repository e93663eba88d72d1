/*
 * Loads a properties resource from the classpath into a ReloadableProperties, trying this class's
 * own class loader first and, only when the resource is not found there, the current thread's
 * context class loader. Loaded keys and values are interned and installed as one new map through
 * setData. findInClasspath uses the same two-loader fallback to turn a resource URL into an
 * existing File. loadDetemplatizedProperties loads a resource and then rewrites every value
 * through StringInterpreter, using an EnvironmentInfo that is fetched once and cached.
 */
package com.welrolin.forddirect.util;

import com.welrolin.forddirect.util.environment.EnvironmentInfo;
import com.welrolin.forddirect.util.environment.StringInterpreter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class lets users load reloadable properties into ReloadableProperties
 * objects. The loaded data is resolved exactly once, as opposed to every time
 * the data is requested, and duplicate Strings are compressed by interning.
 * <p>
 * ReloadableProperties.copyInto() can be called to copy those properties into a
 * Properties object.
 */
public class PropertiesLoader
{
	/**
	 * Stays null until the first successful getEnvironmentInfoInstance call, then is reused by
	 * every later call.
	 */
	private static EnvironmentInfo g_environment = null;
	private static ClassLoader g_defaultClassLoader = PropertiesLoader.class.getClassLoader();
	private static void compressProperties( Properties from, ReloadableProperties to )
	{
		// The capacity keeps the load under HashMap's default 0.75 factor; for example, 70 entries
		// give an initial capacity of 130.
		HashMap newData = new HashMap( ( from.size() * 13 ) / 7 ); // Nothing magicky about the multiplier; just ensure low probability of realloc
		Object o;
		for ( Enumeration e = from.keys(); e.hasMoreElements(); )
		{
			o = e.nextElement();
			newData.put( ( (String) o ).intern(), ( (String) from.get( o ) ).intern() );
		}
		// Installs a fresh map rather than changing the old one in place.
		to.setData( newData );
	}
	private static void loadFromClasspath( String resourceName, ReloadableProperties props, ClassLoader classLoader )
	throws IOException
	{
		Properties tempProperties = new Properties();
		InputStream stream = classLoader.getResourceAsStream( resourceName );
		// A null stream means not found; the FileNotFoundException is what makes the public
		// overload retry with the context class loader.
		if ( stream == null )
			throw new FileNotFoundException( "Unable to locate " + resourceName + " in classpath." );
		try
		{
			tempProperties.load( stream );
		}
		finally
		{
			stream.close();
		}
		compressProperties( tempProperties, props );
	}
	protected static void loadFromClasspath( String resourceName, ReloadableProperties props )
	throws IOException
	{
		try
		{
			loadFromClasspath( resourceName, props, g_defaultClassLoader );
		}
		catch (FileNotFoundException ex)
		{
			// Other IOExceptions from the first loader propagate without a retry; a second
			// not-found also propagates.
			loadFromClasspath( resourceName, props, Thread.currentThread().getContextClassLoader() );
		}
	}
	private static File findInClasspath( String resourceName, ClassLoader classLoader )
	throws IOException
	{
		URL url = classLoader.getResource( resourceName );
		File file = null;
		if ( url != null )
			file = new File( URI.create( url.toString() ).getSchemeSpecificPart() );
		if ( file != null && file.exists() )
			return file;
		throw new FileNotFoundException( "Unable to locate " + resourceName + " in classpath." );
	}	
	public static File findInClasspath( String resourceName )
	throws IOException
	{
		try
		{
			return findInClasspath( resourceName, g_defaultClassLoader );
		}
		catch (FileNotFoundException ex)
		{
			return findInClasspath( resourceName, Thread.currentThread().getContextClassLoader() );
		}
	}
	public static ReloadableProperties loadFromClasspath( String resourceName )
	throws IOException
	{
		ReloadableProperties props = new ReloadableProperties( resourceName );
		loadFromClasspath( resourceName, props );
		return props;
	}
	
	/**
	 * If the lookup throws, the field stays null and the next call tries again.
	 */
	private static synchronized EnvironmentInfo getEnvironmentInfoInstance() throws Exception {
		if (null == g_environment) {
			g_environment = EnvironmentInfo.getEnvironmentInfo();
		}
		return g_environment;
	}
	
	public static ReloadableProperties loadDetemplatizedProperties( String resourceName ) throws Exception
	{
		ReloadableProperties props = PropertiesLoader.loadFromClasspath( resourceName );
		EnvironmentInfo envInfo = getEnvironmentInfoInstance();
		// Each value is replaced under a key that already exists, so the key set does not change
		// during this loop.
		for (Object key : props.keySet()) {
			String value = props.getProperty((String) key);
			String newValue = StringInterpreter.processString(value, envInfo);
			props.setProperty((String) key, newValue);
		}
		return props;
	}
}
