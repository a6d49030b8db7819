/*
 * Stand-in for the outside web framework (com.xmzy): the settings (framework.properties on the
 * class path) and the registry of the @Service classes found under com/elnolia.
 */
package com.xmzy.framework.core;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

import com.xmzy.frameext.business.service.ServiceBean;
import com.xmzy.frameext.business.service.annotate.Service;

public class FrameworkConstant {

	private static final Logger LOG = Logger.getLogger(FrameworkConstant.class);
	private static final String SCAN_ROOT = "com/elnolia";
	private static Properties settings;
	private static Map<String, ServiceBean> serviceMap;

	public static synchronized String getSetting(String key) {
		if (settings == null) {
			Properties p = new Properties();
			try (InputStream in = FrameworkConstant.class.getClassLoader().getResourceAsStream("framework.properties")) {
				if (in != null) {
					p.load(new java.io.InputStreamReader(in, "UTF-8"));
				}
			} catch (Exception e) {
				LOG.error("framework.properties", e);
			}
			settings = p;
		}
		String v = System.getProperty(key);
		return v != null ? v : settings.getProperty(key);
	}

	public static String getAppCode() {
		return getSetting("appCode");
	}

	public static String getLoginMode() {
		String mode = getSetting("loginMode");
		return mode == null ? "normal" : mode;
	}

	/** The class of an action code of the action map, or null. */
	public static String getActionClass(String code) {
		return getSetting("action." + code);
	}

	/** The view an action's result 1 shows, or null. */
	public static String getActionView(String code) {
		return getSetting("action." + code + ".view");
	}

	@SuppressWarnings("rawtypes")
	public static synchronized Map getServiceMap() {
		if (serviceMap == null) {
			Map<String, ServiceBean> map = new TreeMap<String, ServiceBean>();
			for (String name : findClassNames()) {
				try {
					Class<?> cls = Class.forName(name, false, FrameworkConstant.class.getClassLoader());
					Service s = cls.getAnnotation(Service.class);
					if (s != null) {
						map.put(s.name(), new ServiceBean(s.name(), s.description(), cls));
					}
				} catch (Throwable e) {
					LOG.warn("skipped " + name + ": " + e);
				}
			}
			serviceMap = map;
		}
		return serviceMap;
	}

	private static List<String> findClassNames() {
		List<String> names = new ArrayList<String>();
		try {
			Enumeration<URL> roots = FrameworkConstant.class.getClassLoader().getResources(SCAN_ROOT);
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if ("file".equals(url.getProtocol())) {
					File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
					collect(dir, SCAN_ROOT, names);
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String n = e.nextElement().getName();
						if (n.startsWith(SCAN_ROOT) && n.endsWith(".class")) {
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error("service scan", e);
		}
		return names;
	}

	private static void collect(File dir, String path, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, path + "/" + f.getName(), names);
			} else if (f.getName().endsWith(".class") && f.getName().indexOf('$') < 0) {
				String n = path + "/" + f.getName();
				names.add(n.substring(0, n.length() - 6).replace('/', '.'));
			}
		}
	}
}
