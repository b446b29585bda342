/*
 * Turns the package name into a path, asks the context class loader for every root that holds it,
 * and collects matching names from each root. The same name can therefore appear twice when two
 * roots hold it.
 */
package com.ixtezo.imserver.common.scanner;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the files of a package whose names end in ext, whether the package lies in a folder or in
 * a jar. Sub-packages are not searched.
 */
public class ClassScanner {

	public String[] scannerPackage(String namespace, String ext) throws Exception {
		String path = namespace.replace('.', '/');
		List<String> fileNames = new ArrayList<>();
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						int slash = name.lastIndexOf('/');
						// slash == path.length() keeps only entries directly in the package: for
						// path a/b, "a/b/X.class" passes, but "a/b/c/X.class" has its last slash
						// further on.
						if (slash == path.length() && name.startsWith(path) && name.endsWith(ext)) {
							fileNames.add(name.substring(slash + 1));
						}
					}
				}
			} else {
				// URL paths escape characters such as spaces, so the file part is decoded first.
				// listFiles gives null when the folder cannot be listed.
				File[] files = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8)).listFiles();
				if (null != files) {
					for (File file : files) {
						if (file.isFile() && file.getName().endsWith(ext)) {
							fileNames.add(file.getName());
						}
					}
				}
			}
		}
		return fileNames.toArray(new String[0]);
	}

}
