/*
 * Stand-in for the platform's com.system.IGlobalParameter service: configuration values read from
 * the program's settings file (see GlobalParameter).
 */
package com.system;

public interface IGlobalParameter {

	String getProperty(String key, String defaultValue);

	String getProperty(String fileName, String key, String defaultValue);
}
