package uk.gov.alleza.maestro.common.config;

/**
 * Utility class for loading configuration data.
 *
 * This class allows the client to specify a full path and name, and
 * automatically chooses the type of file and subsequent delegate.
 */
public final class ConfigDataLoader {

	/** This is the default name for the configuration file. */
	private static final String DEFAULT_CONFIG_DATA_FILE_PATH = "config.properties";

	/**
	 * Loads configuration data into the returned ConfigData object.
	 * <p>
	 * The ConfigData subclass is chosen depending on the filename extension.
	 *
	 * @param filePath The complete path and name of the file containing the configuration data.
	 *
	 * @return The loaded configuration data structure.
	 *
	 */
    public static ConfigData load(String filePath) {

		// A null path is rejected here, before any suffix check.
		if ( filePath == null) {
			throw new IllegalArgumentException("ConfigDataLoader: load(boolean,String): error: filePath argument cannot be null");
		}

		// The suffix match is case-sensitive and looks only at the end of the path. A path ending
		// in ".PROPERTIES" or ".props" falls through to the unknown-type error.
		if (filePath.endsWith(".properties")) {
			return new PropertiesConfigData(filePath);
		}

		// Any path that is not a .properties file ends here.
		throw new IllegalArgumentException("ConfigDataLoader: load(boolean,String): error: unknown file type: "+filePath);
    }

    /**
     * Loads configuration data into the returned ConfigData object.
     * <p>
     * The file name and path is either fetched from the system environment variable,
     * or by using a default value if not set in the environment variable.
     * <p>
     * The ConfigData subclass is chosen depending on the filename extension.
     *
     * @return The loaded configuration data structure.
     *
     */
    public static ConfigData load() {

    	// load the config file path from the environment variable, or from default if not set
    	String path = System.getenv("CONFIG_DATA_FILE_PATH");
    	// The default name is relative, so it is looked up on the classpath first and then against
    	// the process working directory. An environment variable set to a value without the
    	// ".properties" suffix fails in load(String).
    	path = (path == null) ? DEFAULT_CONFIG_DATA_FILE_PATH : path;

		// defer to the main load method with the configuration file name
		return load(path);
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ConfigDataLoader() {
    }
}
