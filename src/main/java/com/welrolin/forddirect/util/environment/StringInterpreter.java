/*
 * Expands $INSTALLENV{key} references in a string by looking each key up in an EnvironmentInfo,
 * optionally transforming the value with options listed after the key, as in
 * $INSTALLENV{path,B2F}. processString finds each reference; getParam splits the key from its
 * comma-separated options via readArgs and applies the slash and escaping helpers in order.
 * Unknown keys, unknown options and an unclosed reference all throw IllegalArgumentException.
 */
package com.welrolin.forddirect.util.environment;

public final class StringInterpreter
{

    public static final String REPLACE_KEY_PREFIX = "$INSTALLENV{";
    public static final String REPLACE_KEY_SUFFIX = "}";
    public static final String REPLACE_ARG_SEPARATOR = ",";
    public static final String OPT_ESCAPE_BACKSLASHES = "ESCAPE";
    public static final String OPT_BACK_TO_FORWARD = "B2F";
    public static final String OPT_FORWARD_TO_BACK = "F2B";
    private static final String BACKSLASH = "\\";

    private StringInterpreter()
    {
    }

    public static String processString( final String line,
                                        final EnvironmentInfo info )
    {

        String val;
        String replacekey;
        int idxPrefix, idxSuffix;
        int lastCharPrinted = -1;
        StringBuffer retBuf;

        // A line without the prefix is returned as is, which lets buildParamList see through
        // equals that nothing was replaced.
        idxPrefix = line.indexOf(REPLACE_KEY_PREFIX);
        if (idxPrefix < 0)
        {

            return line;
        }
        retBuf = new StringBuffer(line.length());
        // For "a$INSTALLENV{x}b" with x=V: the prefix is at 1, the suffix at 14, the key is "x";
        // "a" is copied, then "V", lastCharPrinted becomes 14, and after the loop "b" is appended,
        // giving "aVb".
        while (idxPrefix >= 0)
        {

            // The first closing brace after the prefix ends the key, so key text cannot itself
            // contain a brace.
            idxSuffix = line.indexOf(REPLACE_KEY_SUFFIX, idxPrefix + REPLACE_KEY_PREFIX.length());
            if (idxSuffix < 0)
            {

                throw new IllegalArgumentException("Found prefix for replacement parameter, but not suffix at position " + idxPrefix);
            }

            replacekey = line.substring(idxPrefix + REPLACE_KEY_PREFIX.length(), idxSuffix);

            // Key text that itself contains the prefix is expanded as a string instead of being
            // looked up.
            if (replacekey.indexOf(REPLACE_KEY_PREFIX) >= 0)
            {

                // this value has another replacement within it.
                val = processString(replacekey, info);
            }
            else
            {

                val = getParam(replacekey, info);
            }

            // print out the string before the replacement...
            if ((idxPrefix - lastCharPrinted) > 1)
            {

                retBuf.append(line.substring(lastCharPrinted + 1, idxPrefix));
            }

            // now replace the replacement...
            retBuf.append(val);

            // skip the suffix
            lastCharPrinted = idxSuffix + REPLACE_KEY_SUFFIX.length() - 1;

            // go to the next string...
            idxPrefix = line.indexOf(REPLACE_KEY_PREFIX, idxPrefix + REPLACE_KEY_PREFIX.length());
        }

        if (lastCharPrinted == -1)
        {

            retBuf.append(line);
        }
        else
        {

            retBuf.append(line.substring(lastCharPrinted + 1));
        }

        return retBuf.toString();
    }


    protected static String backToForward( final String val )
    {

        return val.replace('\\', '/');
    }

    protected static String forwardToBack( final String val )
    {

        return val.replace('/', '\\');
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b; the extra capacity only presizes the buffer.
     */
    protected static String escapeBackSlashes( final String val )
    {

        if (val.indexOf(BACKSLASH) < 0)
        {

            // no backslashes.
            return val;
        }

        StringBuffer sbuf = new StringBuffer(val.length() + 10);
        int idx;
        int last = 0;

        idx = val.indexOf(BACKSLASH);
        while (idx >= 0)
        {

            if ((idx - last) > 0)
            {

                sbuf.append(val.substring(last, idx));
            }
            sbuf.append(BACKSLASH)
               .append(BACKSLASH);
            last = idx + 1;

            idx = val.indexOf(BACKSLASH, idx + 1);
        }

        if (last < val.length())
        {

            // have a few chars left at the end.
            sbuf.append(val.substring(last));
        }

        return sbuf.toString();
    }

    /**
     * StringTokenizer drops empty tokens, so "B2F,,ESCAPE" yields two options.
     */
    protected static String[] readArgs( final String argString )
    {

        java.util.StringTokenizer st = new java.util.StringTokenizer(argString, REPLACE_ARG_SEPARATOR, false);
        java.util.Vector vec = new java.util.Vector();
        while (st.hasMoreTokens())
        {

            vec.addElement(st.nextToken());
        }

        String[] ret = new String[vec.size()];
        vec.copyInto(ret);
        return ret;
    }

    public static String getParam( final String key,
                                   final EnvironmentInfo env )
    {

        String retval;
        String[] args = null;

        String realkey = key;
        int idxSeparator = key.indexOf(REPLACE_ARG_SEPARATOR);

        // A comma at index 0 is not taken as a separator, so such a key is looked up whole, comma
        // included.
        if (idxSeparator > 0)
        {

            realkey = key.substring(0, idxSeparator);
            args = readArgs(key.substring(idxSeparator + 1));
        }

        retval = env.getParameter(realkey);
        if (retval == null)
        {

            throw new IllegalArgumentException("No key defined for parameter \"" + key + "\"");
        }

        if (args == null)
        {

            return retval;
        }

        // Options apply left to right: F2B then ESCAPE turns a/b into a\\b, while ESCAPE then F2B
        // gives a\b, since there was no backslash yet to escape.
        for (int i = 0; i < args.length; i++)
        {

            if (OPT_FORWARD_TO_BACK.equals(args[i]))
            {

                retval = forwardToBack(retval);
            }
            else if (OPT_BACK_TO_FORWARD.equals(args[i]))
            {

                retval = backToForward(retval);
            }
            else if (OPT_ESCAPE_BACKSLASHES.equals(args[i]))
            {

                retval = escapeBackSlashes(retval);
            }
            else
            {

                throw new IllegalArgumentException("Unknown parsing argument: " + args[i]);
            }
        }
        return retval;
    }
}
