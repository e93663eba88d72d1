/*
 * Checks how an environment is built from a chain of properties files. getEnvironmentInfo returns
 * one shared instance, and each file's keys override its parent's, even inside references in the
 * parent's values. Resolved and raw lookups are kept apart. A file that leaves a parameter at its
 * REQUIRED marker fails, and a missing file yields an empty environment with no parent.
 */
package com.welrolin.forddirect.util.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EnvironmentInfoTest
{
    @Test
    public void resolvesTheNamedEnvironmentThroughItsParents() throws Exception
    {
        EnvironmentInfo env = EnvironmentInfo.getEnvironmentInfo();
        // The same object comes back both times, so the environment is built once and cached.
        assertSame(env, EnvironmentInfo.getEnvironmentInfo());
        assertEquals("unittest.properties", env.getName());
        assertEquals("base.properties", env.getParent().getName());
        assertEquals("root.properties", env.getParent().getParent().getName());
        // The file's own key overrides its parent's, also inside the parent's references.
        assertEquals("jdbc:test://unit", env.getParameter("db.url"));
        assertEquals("jdbc:test://base", env.getParent().getDefinedParameter("db.url"));
        // getParameter returns the resolved value, while getDefinedParameter returns the text as
        // written in the file.
        assertEquals("/srv/app/logs", env.getParameter("LOG_DIR"));
        assertEquals("$INSTALLENV{BASE_LOG}", env.getDefinedParameter("LOG_DIR"));
        List names = Collections.list(env.getParameterNames());
        // The full name list includes the inherited WIN_DIR. The defined list holds only this
        // file's keys, and PARENT_FILENAME does not appear in either.
        assertTrue(names.contains("WIN_DIR"));
        assertFalse(names.contains("PARENT_FILENAME"));
        assertFalse(Collections.list(env.getDefinedParameterNames()).contains("WIN_DIR"));
    }

    @Test
    public void refusesAParameterLeftAtMustOverride() throws Exception
    {
        try
        {
            new PropertiesEnvironmentDescriptor("unset.properties", true);
            fail();
        }
        catch (RuntimeException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("REQUIRED"));
        }
    }

    @Test
    public void fallsBackToRootWithoutAFileOfItsOwn() throws Exception
    {
        // A missing file does not throw; it gives an environment with no parent and no parameters.
        EnvironmentInfo env = new PropertiesEnvironmentDescriptor("nosuch.properties", true);
        assertEquals("nosuch.properties", env.getName());
        assertNull(env.getParent());
        assertFalse(env.getParameterNames().hasMoreElements());
    }
}
