/*
 * Persists items as JSON text in a per-namespace SQLite database, one row per item, with the
 * item's timestamp split into integer columns and a version number on each row. The constructor
 * creates the table. storeItems batch-inserts items in one transaction and writes the new row ids
 * back onto them. listItems reads the newest rows and passes each JSON string and its stored
 * version through the upgrader to rebuild items. updateItem rewrites a stored row, or stores the
 * item when its id is 0. Inserts and updates lock the shared static Gson writer, so writes from
 * every instance in the process run one at a time.
 */
package com.torvirix.filerunner.core;

import com.google.gson.Gson;
import com.torvirix.filerunner.recent.ItemStorer;
import com.torvirix.filerunner.sql.SQLBuilder;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStorer<E> implements ItemStorer<E, String> {
	private static final Logger LOGGER = LoggerFactory.getLogger(JsonStorer.class);

	/**
	 * The namespace becomes the database file name, db/<namespace>.db.
	 */
	private final String type;

	private static final Gson GSON_WRITER = GsonFactory.forWriting();

	/**
	 * null means storeItems has not tried table creation yet. After the first try it holds the
	 * outcome, so after one failure every later storeItems call returns false without retrying.
	 */
	private Boolean inited = null;

	/**
	 * Written into every inserted or updated row; listItems hands the stored value back to the
	 * upgrader.
	 */
	protected final int version;

	private JsonUpgrader<E> upgrader;

	public JsonStorer(String namespace, Type token) throws SQLException {
		this(namespace, token, 0);
	}

	public JsonStorer(String namespace, Type token, int version) throws SQLException {
		// The default upgrader ignores the stored version and parses the JSON straight into the
		// given type.
		this(namespace, version, (j,v) -> GsonFactory.forReading().fromJson(j, token));
	}

	public JsonStorer(String namespace, int version, JsonUpgrader<E> upgrader) throws SQLException {
		this.type = namespace;
		this.version = version;
		this.upgrader = upgrader;
		// If newConnection gives up and returns null, no table is created and no exception is
		// thrown here.
		createTables();
	}

	private void createTables() throws SQLException {
		try (Connection c = newConnection();) {
			if (c != null) {
				createTablesIfNeeded(c);
			}
		} catch (SQLException e) {
			LOGGER.error("Error while connecting", e);
			throw e;
		}
	}

	@Override
	public boolean storeItems(List<StoreItem<E>> items) {
		if (inited == null) {
			try {
				createTables();
				inited = true;
			} catch (Exception e) {
				inited = false;
			}
		}
		if (!inited) {
			return false;
		}
		// The lock is static, so it also serializes writes from instances with other namespaces.
		synchronized (GSON_WRITER) {
			try (Connection conn = newConnection();) {
				try (PreparedStatement s = conn.prepareStatement(SQL_INSERT)) {
					int i = 0;
					// Autocommit is off so the whole batch becomes visible at the single commit
					// below.
					conn.setAutoCommit(false);
					int ix = 0;

					for (; i < items.size(); i++) {

						StoreItem<E> item = items.get(i);
						LocalDateTime ld = item.getTime();
						s.setString(1, GSON_WRITER.toJson(item.getItem()));
						s.setInt(2, ld.getYear());
						s.setInt(3, ld.getMonth().getValue());
						s.setInt(4, ld.getDayOfMonth());
						s.setInt(5, ld.getHour());
						s.setInt(6, ld.getMinute());
						s.setInt(7, ld.getSecond());
						s.setInt(8, ld.getNano());
						s.setInt(9, version);
						s.addBatch();
						// The batch runs once, after the last item is added, and the generated key
						// is read right after it.
						if (i + 1 == items.size()) {
							s.executeBatch();
							try (ResultSet rs = s.getGeneratedKeys();) {
								if (rs.next()) {
									ix = rs.getInt(1);
								}
							}
						}
					}
					conn.commit();
					if (ix > 0) {
						// The returned key is taken as the last item's id, and earlier items get
						// consecutive lower ids. For example, three items with key 12 get 12, 11
						// and 10, from last to first.
						for (int ii = items.size() - 1; ii >= 0; ii--) {
							items.get(ii).setId(ix--);
						}
					}
				}
			} catch (Exception e) {
				// Any failure logs the error and returns false, and no ids are assigned.
				LOGGER.error("Error while performing insert", e);
				return false;
			}
			return true;
		}
	}

	@Override
	public List<StoreItem<E>> listItems() {
		// An empty filter adds no condition, so this lists the newest rows unfiltered.
		return listItems("");
	}

	@Override
	public List<StoreItem<E>> listItems(String filter) {
		SQLBuilder sb = new SQLBuilder(
				"SELECT row_id, storage_value, file_year, file_month, file_day, file_hour, file_minute, file_second, file_nano, version FROM storage where 1 = 1 ");
		List<StoreItem<E>> rc = new ArrayList<>();

		List<ThrowingConsumer<PreparedStatement>> r = new ArrayList<>();

		try (Connection conn = newConnection();) {
			// The filter is appended as raw SQL after "where 1 = 1", which lets any condition be
			// joined with AND.
			if (filter.length() > 0) {
				sb.append(" AND ");
				sb.append(filter);
			}
			// Only the 100 highest row ids are read, newest first.
			sb.append(" ORDER BY row_id DESC LIMIT 100");
			String build = sb.build();
			PreparedStatement s = conn.prepareStatement(build);
			r.stream().forEachOrdered(l -> l.accept(s));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				LocalDateTime ldt = LocalDateTime.of(rs.getInt("file_year"), rs.getInt("file_month"),
						rs.getInt("file_day"), rs.getInt("file_hour"), rs.getInt("file_minute"),
						rs.getInt("file_second"), rs.getInt("file_nano"));
				// getInt returns 0 for SQL NULL, so wasNull restores null for rows whose version
				// column was left at its NULL default.
				Integer jsonVersion = rs.getInt("version");
				if (rs.wasNull()) {
					jsonVersion = null;
				}
				E upgrade;
				try {
					// A row that the upgrader rejects, by throwing or returning null, is skipped
					// rather than failing the listing.
					upgrade = upgrader.upgrade(rs.getString("storage_value"), jsonVersion);
				} catch (Exception ex) {
					LOGGER.error("Error occured while upgrading item", ex);
					continue;
				}
				if (upgrade == null) {
					continue;
				}
				rc.add(new StoreItem<E>(upgrade, ldt, rs.getInt("row_id")));
			}
		} catch (Exception e) {
			// On a connection or query error, the items collected so far are still returned.
			LOGGER.error("Error occured while fetching history", e);
		}
		return rc;
	}

	@Override
	public void resetItems() {

	}

	@Override
	public void updateItem(StoreItem item) {
		synchronized (GSON_WRITER) {
			// Id 0 marks an item that was never stored or never got an id back.
			if (item.getId() != 0) {
				try (Connection conn = newConnection(); PreparedStatement s = conn.prepareStatement(SQL_UPDATE)) {
					s.setString(1, GSON_WRITER.toJson(item.getItem()));
					s.setInt(2, version);
					s.setInt(3, item.getId());
					s.execute();
				} catch (Exception e) {
					LOGGER.error("Error updating item " + item, e);
				}
			} else {
				storeItem(item);
			}
		}
	}


	protected Connection newConnection() {
		String url = new StringBuilder("jdbc:sqlite:db/").append(type).append(".db").toString();
		// The post-increment test runs the body three times, with a 100 ms pause after each
		// failure, before returning null.
		for (int i = 0; i++ < 3;) {
			try {
				Connection conn = DriverManager.getConnection(url);
				return conn;
			} catch (Exception e) {
				LOGGER.error("Error getting connection", e);
				ThreadUtils.sleep(100);
			}
		}
		return null;
	}

	protected void createTablesIfNeeded(Connection conn) {
		try (Statement s = conn.createStatement();) {
			s.execute(new SQLBuilder("CREATE TABLE IF NOT EXISTS storage").append("(")
					.append(" row_id INTEGER PRIMARY KEY, storage_value TEXT, file_year integer, file_month integer, file_day integer").append(", file_hour integer, file_minute integer, file_second integer,")
					.append("file_nano integer, version integer").append(")").build());
			try {
				// This adds the version column to tables created without it. When the column
				// already exists the statement fails, and that failure is ignored.
				s.execute(new SQLBuilder("ALTER TABLE storage  ADD COLUMN version integer default null").build());
			} catch (Exception ignored) {

			}
		} catch (SQLException e) {
			LOGGER.error("Error while creating table", e);
		}
	}

	/**
	 * The nine placeholders match the parameter indexes 1 to 9 set in storeItems.
	 */
	private static final String SQL_INSERT = new SQLBuilder("insert into storage ").append("(")
			.append("storage_value, file_year, file_month, file_day, file_hour, file_minute, file_second, file_nano, version")
			.append(")").append("values(?,?,?,?,?,?,?,?,?);").build();

	private static final String SQL_UPDATE = new SQLBuilder("update storage ").append("set storage_value = ?")
			.append(", version = ?").append("WHERE row_id = ?").build();


	public static interface JsonUpgrader<E> {
		E upgrade(String jsonValue, Integer jsonVersion);
	}
}
