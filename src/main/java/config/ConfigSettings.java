/*
 * Loads tab-separated settings from files/config.txt into a static map once, when the class is
 * first used, and answers key lookups from that map. If the file is missing, the error is logged
 * and every lookup finds nothing.
 */
package config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigSettings {
	
	private static final Logger log = LogManager.getLogger(ConfigSettings.class);
	
	/**
	 * This class cannot be instantiated.
	 */
	private ConfigSettings() {}
	
	private static HashMap<String, String> config = new HashMap<>();
	
	static {
		try {
			Scanner s = new Scanner(new File("files/config.txt"));
			
			String line;
			String[] split;
			while (s.hasNextLine()) {
				line = s.nextLine();
				// Lines starting with "#" and blank lines are skipped.
				if (!line.startsWith("#") && line.length() > 0) {
					split = line.split("\t");
					// Only the first two fields count: "a\tb\tc" stores a→b, and a line with no
					// tab is dropped. A repeated key keeps the later value.
					if (split.length > 1) {
						config.put(split[0], split[1]);
					}
				}
			}
			
			s.close();
		} catch (FileNotFoundException e) {
			log.error("reading files/config.txt", e);
		}
	}
	
	public static String get(String key) {
		return config.get(key);
	}
	
	/**
	 * True only if the key was read from the file.
	 */
	public static boolean doesConfigExist(String key) {
		return config != null && config.get(key) != null;
	}
	
}
