/*
 * Checks that ReloadableProperties answers the usual Properties and Hashtable calls, rejects
 * non-String values and the load method, and can store to and reload from the file it came from.
 * For the file test, a temporary folder is put on the context class loader, so loadFromClasspath
 * finds a writable file there.
 */
package com.welrolin.forddirect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReloadablePropertiesTest
{
    /**
     * The rule makes a new folder before each test and deletes it afterwards. JUnit requires the
     * field to be public.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void readsAndWritesAsProperties() throws Exception
    {
        ReloadableProperties props = PropertiesLoader.loadFromClasspath("template.properties");
        props.put("flag", "TRUE");
        // "TRUE" reads as true, so the boolean parse ignores case.
        assertTrue(props.getBoolean("flag"));
        // pool.size holds "5", and the default true does not apply to a key that is present, so
        // the result is false.
        assertFalse(props.getBoolean("pool.size", true));
        assertEquals("none", props.getProperty("missing", "none"));
        Properties extra = new Properties();
        extra.put("extra", "1");
        props.putAll(extra);
        assertTrue(props.containsKey("extra") && props.contains("1"));
        assertEquals("1", props.remove("extra"));
        // With extra removed again, size, keys, elements, values, keySet and entrySet all agree on
        // the same 4 entries.
        assertEquals(4, props.size());
        assertEquals(4, Collections.list(props.keys()).size());
        assertTrue(Collections.list(props.elements()).contains("5") && props.values().contains("5"));
        assertTrue(props.keySet().size() == 4 && props.entrySet().size() == 4);

        Properties copy = new Properties();
        props.copyInto(copy);
        ReloadableProperties clone = (ReloadableProperties) props.clone();
        // props equals a plain Properties holding the same pairs, so equality compares contents,
        // not class.
        assertTrue(props.equals(copy) && clone.equals(props) && clone.hashCode() == props.hashCode());
        clone.clear();
        // Clearing the clone leaves props at 4, so the clone has its own table.
        assertTrue(clone.isEmpty() && props.size() == 4);

        StringWriter listing = new StringWriter();
        props.list(new PrintWriter(listing));
        assertTrue(listing.toString().contains("pool.size=5"));
        assertTrue(props.toString().contains("pool.size=5"));
    }

    @Test
    public void refusesNonStringsAndLoad() throws Exception
    {
        ReloadableProperties props = PropertiesLoader.loadFromClasspath("template.properties");
        try
        {
            // A non-String value is rejected with IllegalArgumentException rather than stored.
            props.put("count", Integer.valueOf(1));
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // NoSuchMethodError is an Error, not an Exception, so this catch only matches that
            // refusal.
            props.load(new ByteArrayInputStream(new byte[0]));
            fail();
        }
        catch (NoSuchMethodError expected)
        {
        }
    }

    @Test
    public void storesAndReloadsItsSourceFile() throws Exception
    {
        File file = m_folder.newFile("reload.properties");
        write(file, "key=old\n");
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // Found only through the context class loader.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { m_folder.getRoot().toURI().toURL() }, saved));
        try
        {
            ReloadableProperties props = PropertiesLoader.loadFromClasspath("reload.properties");
            // Both sides are canonicalised because the URL-derived path and the folder path may
            // spell the same file differently.
            assertEquals(file.getCanonicalFile(), props.getSourceFile().getCanonicalFile());
            props.setProperty("key", "stored");
            props.store();
            props.setProperty("key", "unsaved");
            // store wrote "stored" to disk, and reload discards the in-memory "unsaved".
            props.reload();
            assertEquals("stored", props.getProperty("key"));

            write(file, "key=changed\n");
            // The file was edited outside the object, and safeReload must pick up that change.
            props.safeReload();
            assertEquals("changed", props.getProperty("key"));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "stored");
            props.save(out, "saved");
            // Both headers land in one stream. Properties streams are written in ISO-8859-1, so
            // the text is decoded the same way.
            String text = out.toString("ISO-8859-1");
            assertTrue(text.contains("#stored") && text.contains("#saved") && text.contains("key=changed"));
        }
        finally
        {
            // Restoring the loader keeps the temporary folder from leaking into later tests on
            // this thread.
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    private static void write(File file, String text) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        // Written in ISO-8859-1 to match how Properties reads byte streams.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }
}
