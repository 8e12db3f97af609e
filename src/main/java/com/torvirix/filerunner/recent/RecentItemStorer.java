/*
 * Keeps a history of opened files in a SQLite table and reads it back newest first, one page per
 * call. storeItems creates the table on first use, then batch-inserts each item with its timestamp
 * split into integer columns and a row_id numbered in memory. listItems builds a query from a
 * RecentFilter and records the smallest row_id it returned, so the next call continues below it.
 * resetItems clears that cursor so reading starts again at the newest row.
 */
package com.torvirix.filerunner.recent;

import com.torvirix.filerunner.core.StoreItem;
import com.torvirix.filerunner.sql.SQLBuilder;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentItemStorer implements ItemStorer<File, RecentFilter> {

	private final String database;
	private final static Logger LOGGER = LoggerFactory.getLogger(RecentItemStorer.class);

	public RecentItemStorer(String database) {
		this.database = database;
	}


	/**
	 * The column order fixes the parameter indexes 1 to 9 used in storeItems, with row_id last.
	 */
	private static final String SQL_INSERT = new SQLBuilder("insert into recent_items ")
			.append("(")
			.append("file, file_year, file_month, file_day, file_hour, file_minute, file_second, file_nano, row_id")
			.append(")")
			.append("values(?,?,?,?,?,?,?,?,?);").build();

	/**
	 * Any SQLException escaping here is logged and rethrown, so storeItems can record the failure
	 * in inited.
	 */
	private void createTablesIfNeeded() throws SQLException {
		try (Connection conn = newConnection()){
			if (conn != null) {
				createTablesIfNeeded(conn);
			}
		} catch (SQLException e) {
			LOGGER.error("Error while connecting",e);
			throw e;
		}
	}

	/**
	 * min_row_id is the paging cursor, the smallest row_id returned so far; 0 means no page has
	 * been loaded since the last reset.
	 */
	private long max_row_id = 0;
	private long min_row_id = 0;
	/**
	 * Last row_id handed out by storeItems; 0 means it has not yet been read from the table.
	 */
	private long max_row_id_storage = 0;

	/**
	 * null before the first attempt, true after table setup succeeded, false after it threw, in
	 * which case every later storeItems call returns false without retrying.
	 */
	private Boolean inited = null;

	@Override
	public boolean storeItems(List<StoreItem<File>> items) {
		if (items.size() == 0)
			return true;

		if (inited == null) {
			try {
				createTablesIfNeeded();
				inited = true;
			} catch (SQLException e) {
				inited = false;
			}
		}
		if (inited == false) {
			return false;
		}

		try (Connection conn = newConnection()) {
			try (PreparedStatement s = conn.prepareStatement(SQL_INSERT)) {
				// On an empty table MAX(row_id) is SQL NULL, which getLong reads as 0, so
				// numbering starts at 1.
				if (max_row_id_storage == 0)
					max_row_id_storage = getMaxId(conn);
				// The whole batch becomes one transaction; any exception skips the commit, is
				// logged and yields false.
				conn.setAutoCommit(false);
				for (int i = 0; i < items.size(); i++) {
					// E.g. with a stored maximum of 41, three items get row_ids 42, 43 and 44.
					max_row_id_storage++;
					StoreItem<File> item = items.get(i);
					s.setString(1, item.getItem().getAbsolutePath());
					LocalDateTime ld = item.getTime();
					s.setInt(2, ld.getYear());
					s.setInt(3, ld.getMonth().getValue());
					s.setInt(4, ld.getDayOfMonth());
					s.setInt(5, ld.getHour());
					s.setInt(6, ld.getMinute());
					s.setInt(7, ld.getSecond());
					s.setInt(8, ld.getNano());
					s.setLong(9, max_row_id_storage);
					s.addBatch();
					if (i + 1 == items.size()) {
						s.executeBatch();
					}

				}
				conn.commit();
			}

		} catch (Exception e) {
			LOGGER.error("Error while performing insert", e);
			return false;
		}

		return true;
	}

	@Override
	public List<StoreItem<File>> listItems() {
		return listItems(RecentFilter.create());
	}

	@Override
	public List<StoreItem<File>> listItems(RecentFilter filter) {
		SQLBuilder sb = new SQLBuilder(
				"SELECT row_id, file, file_year, file_month, file_day, file_hour, file_minute, file_second, file_nano"
						+ " FROM recent_items ri" + " where 1 = 1 ");
		// Each binder copies index into idx when it is created, so it sets the right placeholder;
		// with both a date and a year filter, the date takes 1 to 3 and the year takes 4.
		int index = 0;
		List<StoreItem<File>> result = new ArrayList<>();
		List<ThrowingConsumer<PreparedStatement>> binders = new ArrayList<ThrowingConsumer<PreparedStatement>>();
		try (Connection conn = newConnection()) {
			LocalDate ld = filter.getDate();
			if (ld != null) {
				int idx = index;
				sb.append("AND file_year = ? AND file_month = ? AND file_day = ?");
				binders.add(p -> p.setInt(idx + 1, ld.getYear()));
				binders.add(p -> p.setInt(idx + 2, ld.getMonthValue()));
				binders.add(p -> p.setInt(idx + 3, ld.getDayOfMonth()));

				index = index + 3;
			}
			if (filter.getYear() != null) {
				int idx = index;
				sb.append("AND file_year >=?");
				// The year is an offset from the current year: in year Y, an offset of -1 keeps
				// rows with file_year >= Y-1.
				binders.add(p -> p.setInt(idx + 1, LocalDate.now().getYear() + filter.getYear()));
				index++;
			}

			// After a first page, only rows older than the last one shown are fetched, so repeated
			// calls walk down the history until resetItems.
			if (min_row_id > 0) {
				sb.append("AND row_id < " + min_row_id);
			}
			appendDateFilter(sb, filter);

			if (filter.isOnlyLastFile()) {
				// Keeps a row only when no later row has the same file, leaving one entry per
				// path.
				sb.append("AND NOT EXISTS(SELECT 1 FROM "
						+ "recent_items ri2 WHERE " + "ri2.row_id > ri.row_id AND ri2.file = ri.file)");
			}
			// Newest first, so the last row read carries the smallest row_id, which becomes the
			// cursor.
			sb.append(" ORDER BY row_id DESC");
			if (filter.getMaxItems() > 0) {
				sb.append(" LIMIT " + filter.getMaxItems());
			}
			String build = sb.build();
			PreparedStatement s = conn.prepareStatement(build);
			binders.stream().forEachOrdered(l -> l.accept(s));
			ResultSet rs = s.executeQuery();
			boolean res = rs.next();
			LocalDateTime ldt = null;
			if (res) {
				if (max_row_id == 0)
					max_row_id = rs.getLong("row_id");
				min_row_id = rs.getLong("row_id");
				ldt =LocalDateTime.of(rs.getInt("file_year"), rs.getInt("file_month"), rs.getInt("file_day"),
				rs.getInt("file_hour"), rs.getInt("file_minute"), rs.getInt("file_second"),
				rs.getInt("file_nano"));
				result.add(new StoreItem<>(new File(rs.getString("file")), ldt));
			}
			while (rs.next()) {
				 ldt =LocalDateTime.of(rs.getInt("file_year"), rs.getInt("file_month"), rs.getInt("file_day"),
				rs.getInt("file_hour"), rs.getInt("file_minute"), rs.getInt("file_second"),
				rs.getInt("file_nano"));
				result.add(new StoreItem<>(new File(rs.getString("file")), ldt));
				min_row_id = rs.getLong("row_id");
			}
		} catch (Exception e) {
			// Any failure, including a null connection, is logged, and the rows collected so far
			// are returned, possibly none.
			LOGGER.error("Error occured while fetching history", e);
		}
		return result;
	}

	private long getMaxId(Connection conn) throws SQLException {
		long maxId = 0;
		try (Statement s = conn.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT MAX(row_id) AS row_id FROM recent_items");
			rs.next();
			maxId = rs.getLong("row_id");
		}
		return maxId;
	}

	/**
	 * The context column is never written by the insert, so it stays NULL; a failure here is only
	 * logged.
	 */
	private void createTablesIfNeeded(Connection conn) {
		try (Statement s = conn.createStatement()) {
			s.execute(new SQLBuilder("CREATE TABLE IF NOT EXISTS recent_items").append(
					"(")
					.append(" row_id INTEGER PRIMARY KEY, file TEXT, file_year integer, file_month integer, file_day integer")
					.append(", file_hour integer, file_minute integer, file_second integer,")
					.append("file_nano integer , context TEXT").append(
							")")
					.build());
		} catch (SQLException e) {
			LOGGER.error("Error while creating table", e);
		}
	}

	/**
	 * Makes up to three attempts, sleeping 100 ms after each failure, and returns null if all of
	 * them fail.
	 */
	private Connection newConnection() {
		String url = new StringBuilder().append("jdbc:sqlite:").append(database).toString();
		int i = 0;
		Connection conn = null;
		while (i++ < 3) {
			try {
				conn = DriverManager.getConnection(url);
				return conn;
			} catch (Exception e) {
				LOGGER.error("Error getting connection", e);
				ThreadUtils.sleep(100);
			}
		}
		return conn;
	}

	private void appendDateFilter(SQLBuilder sb, RecentFilter filter) {
		LocalDate from = filter.getFrom();
		if (from != null) {
			int year = from.getYear();
			int month = from.getMonthValue();
			int day = from.getDayOfMonth();
			// month*100+day is at most 1231, below 5000, so a later year always gives a larger
			// key; e.g. year Y, month 3, day 15 gives Y*5000+315. Both bounds are inclusive.
			sb.append(" AND file_year * 5000 + file_month * 100 + file_day >= " + (year * 5000 + month * 100 + day));
		}
		LocalDate to = filter.getTo();
		if (to != null) {
			int year = to.getYear();
			int month = to.getMonthValue();
			int day = to.getDayOfMonth();
			sb.append(" AND file_year * 5000 + file_month * 100 + file_day <= " + (year * 5000 + month * 100 + day));
		}

	}

	@Override
	public void resetItems() {
		// Only the read cursor is cleared; max_row_id_storage keeps numbering inserts from where
		// it left off.
		min_row_id = 0;
		max_row_id = 0;
	}
}
