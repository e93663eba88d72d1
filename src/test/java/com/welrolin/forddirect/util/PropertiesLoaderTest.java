/*
 * Checks both loading paths. loadFromClasspath reads a resource as written, records its location,
 * interns keys and values, and throws FileNotFoundException when the resource is absent.
 * loadDetemplatizedProperties also resolves environment references in values.
 */
package com.welrolin.forddirect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;

import org.junit.Test;

public class PropertiesLoaderTest
{
    @Test
    public void loadsFromClasspathWithInternedStrings() throws Exception
    {
        ReloadableProperties props = PropertiesLoader.loadFromClasspath("template.properties");
        assertEquals("template.properties", props.getSourceLocation());
        // assertSame passes only because the loaded value is the interned "5", the same object as
        // the literal.
        assertSame("5", props.getProperty("pool.size"));
        for (Object key : props.keySet())
        {
            assertSame(key, ((String) key).intern());
        }
        assertTrue(PropertiesLoader.findInClasspath("template.properties").isFile());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingResourceIsNotFound() throws Exception
    {
        PropertiesLoader.loadFromClasspath("no-such.properties");
    }

    @Test
    public void resolvesTemplateAgainstTheEnvironment() throws Exception
    {
        ReloadableProperties props = PropertiesLoader.loadDetemplatizedProperties("template.properties");
        assertEquals("/srv/app/logs/app.log", props.getProperty("log.file"));
        assertEquals("jdbc:test://file", props.getProperty("db.url"));
    }
}
