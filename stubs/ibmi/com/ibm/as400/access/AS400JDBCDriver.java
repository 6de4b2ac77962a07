/*
 * Stand-in for the IBM i host: the database of the stand-in host. Its connections answer the two
 * statements the installer runs: the catalog list of QSYS2.SYSCATALOGS (from the host's ASP
 * devices, keys asp.DEVICE=CATALOG) and the object lock query of QSYS2.OBJECT_LOCK_INFO (from the
 * host's locks on the library given as parameter).
 */
package com.ibm.as400.access;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AS400JDBCDriver {

	/**
	 * The system argument is ignored, so both connect methods reach the one host of this stub.
	 */
	public Connection connect(AS400 system) throws SQLException {
		return connection();
	}

	public Connection connect(AS400 system, Properties info, String schema, boolean clone) throws SQLException {
		return connection();
	}

	private static Connection connection() {
		boolean[] closed = { false };
		return proxy(Connection.class, (self, method, args) -> {
			switch (method.getName()) {
			case "createStatement":
				return statement(Statement.class, null);
			case "prepareStatement":
				return statement(PreparedStatement.class, (String) args[0]);
			case "close":
				closed[0] = true;
				return null;
			case "isClosed":
				return closed[0];
			default:
				// Any other method, commit and getMetaData among them, throws SQLException here,
				// unlike a JTOpen connection.
				return unsupported(self, method.getName(), args);
			}
		});
	}

	private static <T> T statement(Class<T> type, String preparedSql) {
		boolean[] closed = { false };
		Map<Integer, String> parameters = new HashMap<>();
		return proxy(type, (self, method, args) -> {
			switch (method.getName()) {
			case "setString":
				parameters.put((Integer) args[0], (String) args[1]);
				return null;
			case "executeQuery":
				return query(args == null ? preparedSql : (String) args[0], parameters);
			case "close":
				closed[0] = true;
				return null;
			case "isClosed":
				return closed[0];
			default:
				return unsupported(self, method.getName(), args);
			}
		});
	}

	private static ResultSet query(String sql, Map<Integer, String> parameters) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<>();
		if (sql.toUpperCase().contains("QSYS2.SYSCATALOGS")) {
			for (Map.Entry<String, String> asp : StandInHost.get().entries("asp.").entrySet()) {
				Map<String, String> row = new HashMap<>();
				row.put("CATALOG_NAME", asp.getValue());
				row.put("CATALOG_ASPGRP", "*SYSBAS".equals(asp.getKey()) ? null : asp.getKey());
				row.put("CATALOG_TYPE", "LOCAL");
				rows.add(row);
			}
		} else if (sql.toUpperCase().contains("QSYS2.OBJECT_LOCK_INFO")) {
			for (String job : StandInHost.get().locks(parameters.get(1))) {
				Map<String, String> row = new HashMap<>();
				row.put("JOB_NAME", job);
				rows.add(row);
			}
		} else {
			throw new SQLException("The stand-in host does not know the statement " + sql);
		}
		Iterator<Map<String, String>> next = rows.iterator();
		Object[] current = { null };
		return proxy(ResultSet.class, (self, method, args) -> {
			switch (method.getName()) {
			case "next":
				current[0] = next.hasNext() ? next.next() : null;
				return current[0] != null;
			case "getString":
				// Only getString by column name works here; called before next or after the last
				// row it throws NullPointerException, where JDBC throws SQLException.
				return ((Map<?, ?>) current[0]).get(((String) args[0]).toUpperCase());
			case "close":
				return null;
			default:
				return unsupported(self, method.getName(), args);
			}
		});
	}

	private static Object unsupported(Object self, String method, Object[] args) throws SQLException {
		switch (method) {
		case "hashCode":
			return System.identityHashCode(self);
		case "equals":
			return self == args[0];
		case "toString":
			return "stand-in " + self.getClass().getInterfaces()[0].getSimpleName();
		default:
			throw new SQLException("The stand-in host does not support " + method);
		}
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(AS400JDBCDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
