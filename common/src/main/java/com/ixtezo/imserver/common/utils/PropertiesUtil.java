/*
 * Loads a Properties set from a class-path resource when the path starts with "classpath:", or
 * else from a file-system path, and decodes it as UTF-8. Every failure is logged and returned as
 * null, so callers must check the result.
 */
package com.ixtezo.imserver.common.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {

	private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

	private static final String CLASSPATH = "classpath:";

	/**
	 * Reads "classpath:NAME" from the class path, or else the file at that path. Returns null when
	 * it can't be read.
	 */
	public static Properties loadPropertyFile(String path) {
		// The stream is closed whichever branch opened it. For example, "classpath:app.properties"
		// loses its prefix and "app.properties" is looked up through the class loader.
		try (InputStream in = path.startsWith(CLASSPATH)
				? PropertiesUtil.class.getClassLoader().getResourceAsStream(path.substring(CLASSPATH.length()))
				: new FileInputStream(path)) {
			// A missing resource comes back as a null stream. A missing file instead throws, and
			// the catch handles it.
			if (null == in) {
				logger.error("not found: {}", path);
				return null;
			}
			Properties properties = new Properties();
			// Going through the reader makes load decode UTF-8 rather than the ISO-8859-1 that
			// load(InputStream) assumes.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			return properties;
		} catch (Exception e) {
			// This catch also covers errors thrown while the stream is being opened, such as a
			// null path.
			logger.error("can't read {}: {}", path, e.getMessage());
			return null;
		}
	}

}
