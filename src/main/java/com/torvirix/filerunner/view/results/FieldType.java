/*
 * Lists the value kinds the result views handle, each paired with a Java class and a JDBC type;
 * the editable table model picks its cell editor and update call by this kind. The string, XML,
 * geometry and geography kinds share String and LONGNVARCHAR, so only the constant itself tells
 * them apart.
 */
package com.torvirix.filerunner.view.results;

import java.sql.JDBCType;
import java.sql.Timestamp;

import microsoft.sql.DateTimeOffset;

public enum FieldType {
    SQLINTEGER(int.class, JDBCType.INTEGER),
    SQLFLOAT(double.class, JDBCType.DOUBLE),
    SQLDATE(Timestamp.class, JDBCType.TIMESTAMP),
    SQLSTRING(String.class, JDBCType.LONGNVARCHAR),
    SQLDATEWITHZONE(DateTimeOffset.class, JDBCType.TIMESTAMP_WITH_TIMEZONE),
    SQLLONG(Long.class, JDBCType.BIGINT),
    SQLXMLSTRING(String.class, JDBCType.LONGNVARCHAR),
    SQLBOOLEAN(Boolean.class, JDBCType.BOOLEAN),
    SQLGEOMETRY(String.class, JDBCType.LONGNVARCHAR),
    SQLGEOGRAPHY(String.class, JDBCType.LONGNVARCHAR);

    private final Class<?> type;
    private final JDBCType jdbcType;

    FieldType(Class<?> type, JDBCType jdbcType) {
        this.type = type;
        this.jdbcType = jdbcType;
    }

    public Class<?> getType() {
        return type;
    }

    public JDBCType getJdbcType() {
        return jdbcType;
    }
}
