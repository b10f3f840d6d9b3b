/*
 * Holds the program's configuration in one lazily created shared instance: the main configuration
 * data, optional environment data and a working directory. init loads the main file, which checks
 * that the output and report file directories are writable and deletes any old output file. It
 * then loads the environment properties if that file exists and writes their values into the XML
 * test file. The static getters read from the shared instance and fall back to defaults when data
 * is missing.
 */
package uk.gov.alleza.maestro.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import uk.gov.alleza.maestro.common.config.ConfigData;
import uk.gov.alleza.maestro.common.config.ConfigDataLoader;
import uk.gov.alleza.maestro.common.util.FileProcessUtils;

public class PerformanceConductorConfiguration {
	
	private static PerformanceConductorConfiguration singleton = null;
	
	public static PerformanceConductorConfiguration getInstance() {
		if (singleton == null) {
			singleton = new PerformanceConductorConfiguration();
		}		
		return singleton;
	}
	
	private PerformanceConductorConfiguration() {
		// Stays "." until init sets the directory passed to it.
		workingDirectory = ".";
	}
	
	private ConfigData configData = null;
	private ConfigData environmentData = null;
	private String workingDirectory = null;
	
	public ConfigData getConfigData() {
		return configData;
	}
	
	/**
	 * Order matters: validation runs on the new data before the old output file is deleted, so an
	 * unwritable path throws before anything is removed.
	 */
	public void setConfigData(ConfigData configData) {
		this.configData = configData;
		this.validateConfigData();
		this.resetOutputFile();
	}
	
	public void setEnvironmentData(ConfigData environmentData) {
		this.environmentData = environmentData;
	}
	
	private void validateConfigData() {
		validateFileWriteable(configData.getProperty("Default", "OutputFile"));
		validateFileWriteable(configData.getProperty("Default", "ReportFile"));
	}
	
	private void resetOutputFile() {
		String outputFile = configData.getProperty("Default", "OutputFile");
		// Paths under /dev/, such as a console device, are never deleted.
		if (outputFile == null || outputFile.startsWith("/dev/")) {
			return;
		}		
		new File(outputFile).delete();
	} 
		
	private void validateFileWriteable(String file) {
		// A missing entry, or a bare file name with no separator, is not checked at all.
		if (file == null || file.lastIndexOf(File.separator) == -1) {			
			return;
		}
		
		// Only the parent directory is tested, for example logs/out.txt checks logs. A /dev/ path
		// passes even when its directory is not writable.
		if (!new File(file.substring(0, file.lastIndexOf(File.separator))).canWrite() && !file.startsWith("/dev/")) {
			throw new IllegalArgumentException("File defined in configuration as " + file + " is not writeable");
		}
	}
	
	public static String getProperty(String defaultValue, String key, String ...subkeys) {
		// getInstance creates the instance when needed, so it is not null here; before init,
		// configData is null and every lookup returns the default.
		if (getInstance() != null && getInstance().configData != null) {
			String configurationValue = getInstance().configData.getProperty(key, subkeys);
			
			return configurationValue == null?defaultValue:configurationValue;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Looks up the key alone with no subkeys, so the name is used exactly as written in the
	 * environment file.
	 */
	public static String getEnvironmentInfo(String key) {
		if (getInstance() != null && getInstance().environmentData != null) {
			return getInstance().environmentData.getProperty(key);
		} else {
			return null;
		}
	}
	
	/**
	 * A value given for the test wins over configuration, which wins over defaultValue; if all
	 * three are null, an Error is raised naming the joined property name.
	 */
	public static String selectParameterValue(String specificallyDefinedForTest, String defaultValue, String key, String ...subkeys) {
		if (specificallyDefinedForTest != null) {
			return specificallyDefinedForTest;
		} else {
			String returnValue = getProperty(defaultValue, key, subkeys);
			
			if (returnValue != null) {
				return returnValue;
			} else {
				throw new Error("Required parameter " + getInstance().configData.getPropertyName(key, subkeys) + " missing and has no default value");
			}
		}
	}
	
	public static ConfigData getEnvironmentData() {
		if (getInstance() != null) {
			return getInstance().environmentData;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a new map of every environment key to its value, or null when no environment data is
	 * loaded; init passes it to replaceKeyValuePairs as the replacements.
	 */
	public static Map<String, String> getEnvironmentKeyValues() {
		if (getInstance() != null && getInstance().environmentData != null) {
			Map <String, String> map = new HashMap<String, String>();
			for (String key : getInstance().environmentData.getKeys()) {
				map.put(key, getInstance().environmentData.getProperty(key));
			}
			return map;
		} else {
			return null;
		}
	}
	
	public static void init(String xmlFile, String envProperties, String directory) {
		// The main configuration comes from CONFIG_DATA_FILE_PATH or config.properties, not from
		// xmlFile.
		getInstance().setConfigData(ConfigDataLoader.load());
		// A missing envProperties file clears any earlier environment data rather than failing.
		if (envProperties != null && new File(envProperties).exists()) {
			getInstance().setEnvironmentData(ConfigDataLoader.load(envProperties));
			try {
				FileProcessUtils.replaceKeyValuePairs(xmlFile, PerformanceConductorConfiguration.getEnvironmentKeyValues());
			} catch (IOException e) {
				// A failed rewrite of xmlFile is only printed, and init still goes on to set the
				// working directory.
				e.printStackTrace();
			}
		} else {
			PerformanceConductorConfiguration.getInstance().setEnvironmentData(null);
			System.out.println("Skipping environment.properties as file " + envProperties + " was not found");
		}
		PerformanceConductorConfiguration.getInstance().workingDirectory = directory;
	}
	
	public static String getWorkingDirectory() {
		return getInstance().workingDirectory;
	}
}
