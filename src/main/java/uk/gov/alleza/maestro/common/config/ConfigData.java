package uk.gov.alleza.maestro.common.config;

import java.util.Collection;

import uk.gov.alleza.maestro.common.util.StringUtils;

/**
 * Abstract base class for configuration data implementations.
 *
 * This class represents a hierarchically (multi-level) structured configuration data file,
 * and allows the client to access particular data through a method that explicity
 * specified the hierarchy.
 *
 * This class uses the Delegate pattern to allow for different file formats
 * (delegate member classes) behind a single standard API.
 */
public abstract class ConfigData {

    /** this is the default hierarchy separator character used to traverse the configuration data structure in a linear way */
    private static final String DEFAULT_KEYWORD_HIERARCHY_SEPARATOR = ".";

    /** this is the hierarchy separator character in use, taken from the environment if set there */
    protected final String KEYWORD_HIERARCHY_SEPARATOR;

    /**
	 * Constructor initialises the configuration data.
	 *
	 * @param filePath The full path and name of the file that contains the configuration data.
	 */
    public ConfigData(String filePath) {
    	// load the separator character from the environment variable, or from default if not set
    	String separator = System.getenv("CONFIG_DATA_KEYWORD_HIERARCHY_SEPARATOR");
    	// The separator is read once, when the instance is built, and is fixed from then on. It
    	// must be set before loadConfigData is called, because subclass loading runs inside this
    	// constructor. Subclass field initialisers have not run yet at that point.
    	KEYWORD_HIERARCHY_SEPARATOR = (separator == null) ? DEFAULT_KEYWORD_HIERARCHY_SEPARATOR : separator;

        // need to delegate the loading of the configuration data file (delegate pattern)
        loadConfigData(filePath);
    }

    /**
     * Delegate configuration data file loading.
     *
     * @param filePath The full path and name of the file that contains the configuration data.
     *
     */
    protected abstract void loadConfigData(String filePath);

    /**
     * Accessor for the keys in the configuration data file.
     *
     * @return The collection of keys in the configuration data.
     */
    public abstract Collection<String> getKeys();

    /**
     * A general configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * The subkeys variable argument allows selection of subordinate elements in the data hierarchy.
     * This allows direct access to the nth hierarchical lowest level of the configuration data.
     *
     * For example, a section in the fileParameters part of the configuration data contains properties
     * to identify a file. To access this data, we would call this method as follows.
     *
     * <code>
     * ...
     * .getProperty("fileParameters", "inputFile", "name");
     * </code>
     *
     * The names of the subkeys define the hierarchy of the data and should come
     * from an agreed set of keywords.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property, or null if no such key exists.
     *
     */

    public abstract String getProperty(String key, String ...subkeys);

    /**
     * Boolean configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a boolean, ignoring case.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property, or false if no such key exists, or if the value is not "true".
     *
     */
    public final boolean getBooleanProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Boolean.parseBoolean(getProperty(key, subkeys));
    }

    /**
     * Byte configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a byte.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; a NumberFormatException is thrown if no such key exists or no conversion to a byte is possible.
     *
     */
    public final byte getByteProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Byte.parseByte(getProperty(key, subkeys));
    }

    /**
     * Double configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a double.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; an exception is thrown if no such key exists or no conversion to a double is possible.
     *
     */
    public final double getDoubleProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Double.parseDouble(getProperty(key, subkeys));
    }

    /**
     * Float configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a float.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; an exception is thrown if no such key exists or no conversion to a float is possible.
     *
     */
    public final float getFloatProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Float.parseFloat(getProperty(key, subkeys));
    }

    /**
     * Integer configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into an integer.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; a NumberFormatException is thrown if no such key exists or no conversion to an integer is possible.
     *
     */
    public final int getIntProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Integer.parseInt(getProperty(key, subkeys));
    }

    /**
     * Long configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a long.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; a NumberFormatException is thrown if no such key exists or no conversion to a long is possible.
     *
     */
    public final long getLongProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Long.parseLong(getProperty(key, subkeys));
    }

    /**
     * Short configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Converts the String data into a short.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property; a NumberFormatException is thrown if no such key exists or no conversion to a short is possible.
     *
     */
    public final short getShortProperty(String key, String ...subkeys) {

    	// delegation an native wrapper method
    	return Short.parseShort(getProperty(key, subkeys));
    }

    /**
     * String configuration data property getter method for accessing a configuration property at any level of hierarchy.
     *
     * Convenience method.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property, or null if no such key exists.
     *
     */
    public final String getStringProperty(String key, String ...subkeys) {
    	// Unlike the typed getters above, this one does no conversion. A missing key gives null
    	// here. getBooleanProperty gives false for a missing key. The byte, short, int and long
    	// getters throw NumberFormatException. getDoubleProperty and getFloatProperty throw
    	// NullPointerException, because Double.parseDouble and Float.parseFloat reject null that
    	// way. A value the typed getters cannot parse also throws NumberFormatException.
    	return getProperty(key, subkeys);
    }

    /**
     * Property name getter method for creating the name of a configuration property at any level of hierarchy.
     *
     * This is used for error reporting, such as a faled configuration attempt due to the absence of a property.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return A property name string specific to this configuration data.
     *
     */
    public String getPropertyName(String key, String ...subkeys) {
    	// The name is built only for messages and is never used for lookup. It is joined with the
    	// separator in use, as the lookup is.
    	return StringUtils.concatWith(KEYWORD_HIERARCHY_SEPARATOR, key, subkeys);
    }
}
