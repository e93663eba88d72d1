package com.welrolin.forddirect.util;

import com.welrolin.forddirect.util.environment.EnvironmentInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 
 * A subclass of PropertyPlaceholderConfigurer which replaces placeholders based on environment name.
 * 
 */

public class EnvPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	// Logger
	private static final Logger g_logger = Logger.getLogger(EnvPropertyPlaceholderConfigurer.class);

	/**
	 * For each property found in org.springframework.beans.factory.config.PropertyPlaceholderConfigurer, overwrite
	 * with values from EnvironmentInfo
	 * 
	 * If the EnvironmentInfo could not be instantiated, return as is
	 */
	@Override
	protected void convertProperties(Properties origProperties) {
		// Without an environment the properties stay exactly as loaded, so startup continues on
		// file defaults.
		EnvironmentInfo env = null;
		try {
			env = EnvironmentInfo.getEnvironmentInfo();
		} catch (Exception e) {
			g_logger.fatal(
					"Could not get an instance of EnvironmentInfo. ApplicationContext.xml will be loaded with default properties present in root.properties",
					e);
			return;
		}

		// A null instance is handled the same as a failed lookup.
		if (env == null) {
			g_logger.fatal("Could not get an instance of EnvironmentInfo. ApplicationContext.xml will be loaded with default properties present in root.properties");
			return;
		}

		// Entries are changed in place through the entry set, so only keys already present are
		// overridden; the environment cannot add new keys.
		Iterator<Map.Entry<Object, Object>> iterator = origProperties.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, Object> entry = iterator.next();
			// Keys are cast to String, so a non-String key throws ClassCastException.
			String newValue = env.getParameter((String) entry.getKey());
			// A null from the environment means no override; the original value is kept.
			if (newValue == null) {
				continue;
			}

			g_logger.info("Replacing value for property " + entry.getKey());
			entry.setValue(newValue);
		}

	}
}
