/*
 * Builds a chain of environment property sets loaded from the classpath "environment" directory,
 * where each file may name a parent file through PARENT_FILENAME and its own entries override the
 * parent's. The no-argument constructor takes the top file name from EnvironmentInfo.resolve and
 * recursively loads every parent before finishing. Only the top descriptor merges the chain into
 * m_allParams, expands $INSTALLENV{...} references with StringInterpreter until no value changes,
 * and then rejects any value left as "!". Afterwards, lookups on the top descriptor read that
 * merged, expanded table, while parents resolve against their own file and ancestors.
 */
package com.welrolin.forddirect.util.environment;

import com.welrolin.forddirect.util.PropertiesLoader;
import com.welrolin.forddirect.util.ReloadableProperties;

class PropertiesEnvironmentDescriptor
   extends EnvironmentInfo
{

    // property that names the parent file for this file.
    public static final String PROP_NAME_PARENT_FILE = "PARENT_FILENAME";

    // This property is something that must be replaced
    public static final String MUST_OVERRIDE_VALUE = "!";

    /**
     * Entries of this descriptor's own file; the PARENT_FILENAME entry is removed once the parent
     * is loaded, so it never shows up as a parameter.
     */
    protected final java.util.Properties m_props;
    protected final PropertiesEnvironmentDescriptor m_parent;
    /**
     * Merged view of this descriptor and its ancestors, null until getParameterNames first fills
     * it; on the top descriptor buildParamList replaces it with expanded values and getParameter
     * then answers from it.
     */
    protected java.util.Hashtable m_allParams = null;
    protected final String m_name;
    protected final boolean m_isTop;

    private static final String ENVIRONMENT_DIRECTORY = "environment";
    private static final String DEFAULT_FILE = "root.properties";    // default file

    /**
     * Any IOException while loading the named file makes it load root.properties instead, while
     * the descriptor still keeps the requested name in m_name.
     */
    private static ReloadableProperties loadPropertiesFile( String fname ) throws java.io.IOException
    {
        // First, try to load with the suggested file name.
        // If no file is found, load the default properties file
        try
        {
            return PropertiesLoader.loadFromClasspath(ENVIRONMENT_DIRECTORY + "/" + fname);
        }
        catch( java.io.IOException ioex )
        {
            return PropertiesLoader.loadFromClasspath(ENVIRONMENT_DIRECTORY + "/" + DEFAULT_FILE);
        }
    }

    protected PropertiesEnvironmentDescriptor( final String filename,
                                   final boolean isTop )
       throws java.lang.Exception
    {
        this(filename, loadPropertiesFile( filename ), isTop);
    }

    public PropertiesEnvironmentDescriptor() throws java.lang.Exception
    {
        this(EnvironmentInfo.resolve(), true);
    }

    private PropertiesEnvironmentDescriptor( final String name,
                                   java.util.Properties props,
                                   boolean isTop )
              throws java.lang.Exception
    {

        if(props == null) {
            throw new IllegalArgumentException("Properties cannot be null");
        }
        
        if(name == null) {
            throw new IllegalArgumentException("Environment Name cannot be null");
        }
        
        m_props = props;

        // parent
        String parentName = m_props.getProperty(PROP_NAME_PARENT_FILE);
        if( parentName == null )
        {
            m_parent = null;
        }
        else
        {
            // The parent is fully built, recursively and with isTop false, before this descriptor
            // continues, so the whole ancestor chain exists when the top descriptor merges
            // parameters.
            m_parent = new PropertiesEnvironmentDescriptor(parentName, false);
            m_props.remove(PROP_NAME_PARENT_FILE);
        }

        // Only the part after the last separator is kept, so "conf/dev.properties" becomes
        // "dev.properties" where the separator is "/".
        if(name.indexOf(java.io.File.separator) >=0) {
            m_name = name.substring(name.lastIndexOf(java.io.File.separator)+1);    
        }
        else {
            m_name = name;
        }
        
        m_isTop = isTop;

        if( m_isTop )
        {
            buildParamList();
            validateParameters();
        }

    }

    protected static java.util.Properties loadProperties(java.io.File file)
              throws java.io.IOException
    {
        java.util.Properties props = new java.util.Properties();
        java.io.FileInputStream stream = new java.io.FileInputStream(file);
        try
        {
            props.load(stream);
        }
        finally
        {
            stream.close();
        }
        return props;
    }

    public String getParameter( final String key )
    {
        return getParameter(key, true);
    }

    protected String getParameter( final String key,
                                   final boolean allowCache )
    {

        // On the top descriptor the cached table answers every lookup, so a key missing from it
        // returns null without consulting m_props or the parent.
        if (allowCache && m_isTop) {

            return (String)m_allParams.get(key);
        }

        String ret = getDefinedParameter(key);
        if ((ret == null) && (m_parent != null)) {

            return m_parent.getParameter(key);
        }
        return ret;
    }

    public String getDefinedParameter( final String key )
    {

        return m_props.getProperty(key);
    }

    public java.util.Enumeration getDefinedParameterNames()
    {

        return m_props.keys();
    }

    public EnvironmentInfo getParent()
    {

        return m_parent;
    }

    public String getName()
    {

        return m_name;
    }

    /**
     * Parent entries are copied first and this file's entries are put afterwards, so a key defined
     * in both keeps this file's value; the table is cached, so later changes to m_props are not
     * seen here.
     */
    public java.util.Enumeration getParameterNames()
    {

        if (m_allParams != null)
        {

            return m_allParams.keys();
        }

        java.util.Hashtable allParams = new java.util.Hashtable();
        if( m_parent != null )
        {

            java.util.Enumeration p = m_parent.getParameterNames();
            while (p.hasMoreElements())
            {

                String key = (String)p.nextElement();
                String val = m_parent.getParameter(key);
                allParams.put(key, val);
            }
        }

        java.util.Enumeration me = getDefinedParameterNames();
        while (me.hasMoreElements())
        {

            String key = (String)me.nextElement();
            String val = getDefinedParameter(key);
            allParams.put(key, val);
        }

        m_allParams = allParams;
        return m_allParams.keys();
    }

    /**
     * Returns the live Properties object, so changes through it affect getDefinedParameter but not
     * an already built m_allParams.
     */
    public java.util.Properties getProperties()
    {

        return m_props;
    }

    /**
     * Each pass expands every key; referenced keys are looked up through getParameter, which on
     * the top descriptor reads m_allParams as it stood before this pass. With a=x and
     * b=$INSTALLENV{a}/y, the first pass, reading raw values, yields b=x/y and sets
     * didReplacements; the second pass, reading cached values, changes nothing and stops.
     */
    protected void buildParamList()
    {

        boolean didReplacements = false;
        boolean useCache = false;

        // Scan the parameter list and process every value with the
        // StringInterpreter. Whenever any value changed, all processed
        // values replace m_allParams and the scan is repeated, since a
        // replaced value may itself contain further replacements.
        do
        {

            didReplacements = false;

            // The processed values are collected separately so that
            // the lookups made by StringInterpreter.processString still
            // see the previous contents of m_allParams.
            java.util.Hashtable replacedValues = new java.util.Hashtable();

            java.util.Enumeration keys = getParameterNames();
            while (keys.hasMoreElements())
            {

                String key = (String)keys.nextElement();
                String val = getParameter(key, useCache);
                String interp = StringInterpreter.processString(val, this);
                if (!val.equals(interp))
                {

                    didReplacements = true;
                }
                replacedValues.put(key, interp);
            }

            // if the didReplacements is still false, no value contained
            // a replacement and the loop ends. Otherwise, we replace the
            // current values of m_allParams with the processed values
            if (didReplacements)
            {

                m_allParams = replacedValues;
                useCache = true;
            }
        }
        while (didReplacements);
    }

    /**
     * Checks the final merged and expanded values, so a key left at exactly "!" with no override
     * in a nearer file fails construction with a RuntimeException.
     */
    protected void validateParameters()
    {
        java.util.Enumeration keys = getParameterNames();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String val = getParameter(key);
            if (MUST_OVERRIDE_VALUE.equals(val))
            {
                throw new RuntimeException("Required Parameter "+key+" does not have a valid/specified value in this environment.");
            }
        }
    }
}
