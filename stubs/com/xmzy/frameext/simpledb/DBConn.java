/*
 * Stand-in for the outside web framework (com.xmzy): connections by pool name, from the settings
 * db.<name>.url / user / password; a name without settings uses SimpledbService's.
 */
package com.xmzy.frameext.simpledb;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

import com.xmzy.framework.core.FrameworkConstant;

public class DBConn {

	private static final Logger LOG = Logger.getLogger(DBConn.class);
	public static final String DEFAULT_POOL = "SimpledbService";

	static {
		try {
			Class.forName("org.mariadb.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LOG.error("JDBC driver", e);
		}
	}

	public static Connection getConnection() {
		return getConnection(DEFAULT_POOL);
	}

	public static Connection getConnection(String poolId) {
		String pool = FrameworkConstant.getSetting("db." + poolId + ".url") == null ? DEFAULT_POOL : poolId;
		try {
			return DriverManager.getConnection(FrameworkConstant.getSetting("db." + pool + ".url"),
					FrameworkConstant.getSetting("db." + pool + ".user"),
					FrameworkConstant.getSetting("db." + pool + ".password"));
		} catch (Exception e) {
			LOG.error("connection " + poolId, e);
			return null;
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (Exception e) {
			LOG.warn("close", e);
		}
	}

	/** 2 for the MySQL family (MariaDB), 1 otherwise. */
	public static int getConnectionType(boolean dflt) {
		String url = FrameworkConstant.getSetting("db." + DEFAULT_POOL + ".url");
		return url != null && (url.startsWith("jdbc:mariadb") || url.startsWith("jdbc:mysql")) ? 2 : 1;
	}
}
