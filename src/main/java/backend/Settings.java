package backend;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Class for storing settings for the program, and handling
 * the loading of these settings from the configuration file
 * in format:
 *
 * settingname=value
 *
 * etc
 */
public class Settings {
	
	//Static setting names
	public static final String ITUNES_LIBRARY = "library";
	/**
	 * These names are the keys written to and read from the config file.
	 */
	public static final String MOBILE_LIBRARY_DIR = "mobile_library";
	public static final String LIBRARY_FILENAME = "lib_filename";
	public static final String SYNC_ENTIRE_LIBRARY = "sync_entire";
	/**
	 * The full key is this prefix followed by the playlist name.
	 */
	public static final String SYNC_PLAYLIST_PREFIX = "playlist_sync_";
	
	public static final String CONFIGFILE_NAME = "config.cfg";
	
	/**
	 * A TreeMap keeps the keys sorted, so the config file is always written in key order.
	 */
	private Map<String, String> settings = new TreeMap<String, String>();
	
	/**
	 * Constructor
	 */
	public Settings() {
		setDefaults();
		/* When the program is shut down, output all settings to the config file */
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { printSettingsToFile(new File(CONFIGFILE_NAME)); } } );
	}
	
	/**
	 * Constructor
	 * @param settingsfile Settings file object to read settings from.
	 */
	public Settings(File settingsfile) {
		this();	
		// this() runs first, so values from the file overwrite the defaults.
		getSettingsFromFile(settingsfile);
	}
	
	/**
	 * Loads settings from the config file ({@link #CONFIGFILE_NAME}).
	 * @param settingsfile Settings file object (not used; {@link #CONFIGFILE_NAME} is always read)
	 */
	public void getSettingsFromFile(File settingsfile) {		
		try {
			// Reads the relative path, so the location depends on the working directory.
			Scanner scan = new Scanner(new File(CONFIGFILE_NAME));
			
			while (scan.hasNextLine()) {
				parseSettingLine(scan.nextLine());
			}
			scan.close();
		} catch (FileNotFoundException e) {
			System.out.println("Config file not found - using defaults.");
		}
	}
	
	/**
	 * Prints all current settings to {@link #CONFIGFILE_NAME}
	 * @param settingsfile Not used; {@link #CONFIGFILE_NAME} is always written
	 */
	public void printSettingsToFile(File settingsfile) {
		try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(CONFIGFILE_NAME)));
            
            for (String s : settings.keySet()) {
                writer.write(s + "=" + getValue(s));
                writer.newLine();
            }
            
            writer.close();
            
        } catch (IOException e) {
	        e.printStackTrace();
        }
	}
	
	/**
	 * Parse a line from the config file in format setting=value, and set
	 * it if the line contains one equals sign.
	 * @param line Line to parse.
	 */
	private void parseSettingLine(String line) {
		// "a=b=c" splits into three parts and is skipped. "name=" splits into one part, because
		// split drops trailing empty strings, so the default value stays.
		String[] parts = line.split("=");
		   
		if (parts.length == 2) {
			setValue(parts[0], parts[1]);
		}		   
	}
	
	/**
	 * Set defaults for various settings and store them.
	 */
	public void setDefaults() {
		setValue(ITUNES_LIBRARY, "");
		setValue(MOBILE_LIBRARY_DIR, "");
		setValue(LIBRARY_FILENAME, "MobileLibrary.xml");
		setValue(SYNC_ENTIRE_LIBRARY, "yes");
	}

	/**
	 * Retrieve the value of a setting.
	 * @param name Name of the setting.
	 * @return Value of the setting as stored.
	 */
	public String getValue(String name) {
		return settings.get(name);
	}
	
	/**
	 * Set the value of a setting.
	 * @param name Name of the setting.
	 * @param value The value to store for this setting.
	 */
	public void setValue(String name, String value) {
		settings.put(name, value);
	}
}
