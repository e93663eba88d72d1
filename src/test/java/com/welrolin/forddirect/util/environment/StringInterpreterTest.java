/*
 * Checks how $INSTALLENV{KEY,OPTION,...} references are expanded against the current environment.
 * An unknown key, an unknown option or an unclosed brace each throw IllegalArgumentException.
 */
package com.welrolin.forddirect.util.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringInterpreterTest
{
    @Test
    public void replacesReferencesApplyingOptionsLeftToRight() throws Exception
    {
        EnvironmentInfo env = EnvironmentInfo.getEnvironmentInfo();
        // Options apply left to right. For example, HOME_DIR /srv/app goes through F2B to
        // \srv\app, then ESCAPE doubles each backslash to \\srv\\app. Text outside the references
        // is copied unchanged.
        assertEquals("dir=C:/srv/app home=\\\\srv\\\\app.",
            StringInterpreter.processString("dir=$INSTALLENV{WIN_DIR,B2F,ESCAPE} home=$INSTALLENV{HOME_DIR,F2B,ESCAPE}.", env));
        // getParam looks the key up without applying any options.
        assertEquals("/srv/app", StringInterpreter.getParam("HOME_DIR", env));
    }

    @Test
    public void rejectsUnknownKeyUnknownOptionAndMissingSuffix() throws Exception
    {
        EnvironmentInfo env = EnvironmentInfo.getEnvironmentInfo();
        // The third line opens a reference but never closes its brace.
        String[] lines = { "$INSTALLENV{NO_SUCH_KEY}", "$INSTALLENV{HOME_DIR,UPPER}", "a $INSTALLENV{HOME_DIR" };
        for (int i = 0; i < lines.length; i++)
        {
            try
            {
                StringInterpreter.processString(lines[i], env);
                fail(lines[i]);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
