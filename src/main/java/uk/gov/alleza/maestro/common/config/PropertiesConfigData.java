package uk.gov.alleza.maestro.common.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import uk.gov.alleza.maestro.common.util.StringUtils;

/**
 * ConfigData implementation for Java .properties files.
 *
 * Converts the .properties syntax into the standard interface of the ConfigData class.
 *
 */
public class PropertiesConfigData extends ConfigData {

    /** The properties object holding the configuration data. */
    protected Properties configData;

    /**
     * Defer constructor with filePath argument to superclass.
     *
     * @param filePath The complete path and name of the file containing the configuration data.
     */
    public PropertiesConfigData(String filePath) {
    	// The superclass constructor calls loadConfigData, so the data is loaded before this
    	// constructor body runs.
    	super(filePath);
    }

    /**
     * Load the configuration data into the local Properties configData object.
     *
     * @param filePath The complete path and name of the file containing the configuration data.
     */
    @Override
    protected void loadConfigData(String filePath) {
    	// A null path is also rejected here, because this class can be constructed directly
    	// without ConfigDataLoader.
    	if ( filePath == null) {
			throw new IllegalArgumentException("PropertiesConfigData: loadConfigData(String): error: filePath argument cannot be null");
		}

        // load from .properties file
        InputStream is;
        // configData must not gain a field initialiser. This method runs from the superclass
        // constructor, and an initialiser would run afterwards and replace the loaded data.
        configData = new Properties();

        // attempt to load form a resource first, then fall back to the file system
        is = this.getClass().getClassLoader().getResourceAsStream(filePath);
        // A classpath resource takes precedence, so a file with the same name on disk is ignored
        // whenever the resource exists.
        if(is == null) {
        	try {
				// The file is read through a Reader with the platform default charset, while a
				// classpath resource goes through Properties.load(InputStream), which reads ISO
				// 8859-1.
				try (FileReader reader = new FileReader(new File(filePath))) {
					configData.load(reader);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Every IOException is reported as "cannot find", including read failures after
				// the file was opened. The original exception is only printed, not attached as the
				// cause.
				throw new RuntimeException("PropertiesConfigData: loadConfigData(String): error: cannot find "+filePath);
			}
        }

		try (InputStream resource = is) {
			configData.load(resource);
		} catch (IOException e) {
			throw new RuntimeException("PropertiesConfigData: loadConfigData(String): error: cannot read "+filePath, e);
		}
    }

    /**
     * Accessor for the keys in the configuration data file.
     *
     * @return The collection of keys in the configuration data.
     */
    @Override
    public Collection<String> getKeys() {
    	// A new set is built on each call, so changes to it never reach configData. Its iteration
    	// order is not defined.
    	Set<String> result = new HashSet<String>();

    	// The cast holds because Properties.load only stores String keys.
    	for (Object o : configData.keySet()) {
    		result.add((String)o);
    	}

    	return result;
    }
    
    /**
     * Looks up a property in the flat .properties data.
     *
     * @param key The key for the property that needs retrieving.
     * @param subkeys Variable argument list equating to the keys of the hierarchical place in the configuration data structure.
     * @return The property, or null if no such key exists.
     *
     */

	@Override
    public final String getProperty(String key, String ...subkeys) {

		// join key and subkeys into a single flat property name
		return configData.getProperty(StringUtils.concatWith(KEYWORD_HIERARCHY_SEPARATOR, key, subkeys));
    }
}
