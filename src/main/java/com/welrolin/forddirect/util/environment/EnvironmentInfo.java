package com.welrolin.forddirect.util.environment;

import java.util.Enumeration;

/**
 * Access the Environment Manager.
 */
public abstract class EnvironmentInfo
{

     // the environment property, defined as a system property
    private static final String ENVIRONMENT_NAME    = "ENVNAME"; 

    /**
     * The cached environment instance.
     */
    private static  EnvironmentInfo g_environmentInfo = null;


    /**
     * Access an enviniroment instance. The enviroment instance is been 
     * cached.
     * @return [Environment] an environment instance.
     * @exception Exception 
     */
    public static synchronized EnvironmentInfo getEnvironmentInfo() throws Exception {
 
        if (g_environmentInfo == null) {
            g_environmentInfo = new PropertiesEnvironmentDescriptor();
        }

        return g_environmentInfo;
    }
    
    /**
     * Lookup The current environment.
     * @return [String] the current environment.
     * @exception Exception the host name cannot be resolved.
     */
    public static String resolve() throws Exception {

        String environmentName = null;


        // if the system property is set,
        // use it, otherwise use the host name

        if (System.getProperty(ENVIRONMENT_NAME) != null) {
            environmentName = System.getProperty(ENVIRONMENT_NAME);
        }
        else {
            // Without the ENVNAME property the local host name picks the file, which can throw if
            // it cannot be resolved.
            environmentName = java.net.InetAddress.getLocalHost().getHostName();
        }
        if(null != environmentName) {
            environmentName = environmentName.toLowerCase();
        }
        // The name is lower-cased and gets ".properties" appended, so ENVNAME=Prod gives
        // "prod.properties".
        return environmentName + ".properties";
    }
    
    public abstract EnvironmentInfo getParent();
    public abstract String getDefinedParameter(String key);
    public abstract String getParameter(String key);
    public abstract Enumeration getDefinedParameterNames();
    public abstract Enumeration getParameterNames();
    public abstract String getName();
}
