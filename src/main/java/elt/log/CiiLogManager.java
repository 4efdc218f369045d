/*
 * Delegates to Log4j's LogManager by name; the OLDB classes pass their class names to get their
 * loggers.
 */
package elt.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out Log4j loggers.
 */
public class CiiLogManager {
	public static Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}
}
