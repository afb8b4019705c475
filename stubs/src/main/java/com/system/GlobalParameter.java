/*
 * Stand-in for the platform's IGlobalParameter implementation. The values come from the one settings
 * file of the program (server.properties); a named file is read beside it.
 */
package com.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class GlobalParameter implements IGlobalParameter {

	private final Properties settings;

	private final File dir;

	public GlobalParameter(Properties settings, File dir) {
		this.settings = settings;
		this.dir = dir;
	}

	public String getProperty(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	public String getProperty(String fileName, String key, String defaultValue) {
		Properties file = new Properties();
		File f = new File(dir, fileName);
		try (InputStream in = f.exists() ? new FileInputStream(f) : getClass().getResourceAsStream("/" + fileName)) {
			if (in == null) {
				return defaultValue;
			}
			file.load(in);
		} catch (Exception e) {
			return defaultValue;
		}
		return file.getProperty(key, defaultValue);
	}
}
