/*
 * Predicate over SQLObject kinds, built only through static factories. Each factory sets one flag,
 * and test maps that flag to the matching SQLObjectType values. create wraps any other predicate
 * in a subclass that ignores the flags. The table-function filter accepts both
 * INLINE_TABLE_FUNCTION and TABLE_FUNCTION.
 */
package com.torvirix.filerunner.completion.domain;

import com.siggemannen.core.ListUtils;

import java.util.function.Predicate;

public class SQLObjectFilter implements Predicate<SQLObject> {
    private boolean tables;
    private boolean tFunctions;
    private boolean procedures;
    private boolean views;
    private boolean functions;
    private boolean databases;

    /**
     * Private, so instances come only from the factories below or the nested subclass.
     */
    private SQLObjectFilter() {
    }

    @Override
    public boolean test(SQLObject t) {
        SQLObjectType type = t.getSQLType();

        // Flags are checked in this fixed order and only the first one set counts. With no flag
        // set, every object is rejected.
        if (tables) {
            return SQLObjectType.TABLE.equals(type);
        } else if (tFunctions) {
            return ListUtils.in(type, SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.TABLE_FUNCTION);
        } else if (procedures) {
            return SQLObjectType.STORED_PROCEDURE.equals(type);
        } else if (views) {
            return SQLObjectType.VIEW.equals(type);
        } else if (functions) {
            return SQLObjectType.SCALAR_FUNCTION.equals(type);
        } else if (databases) {
            return SQLObjectType.DATABASE.equals(type);
        }
        return false;
    }

    public static SQLObjectFilter ofTables() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.tables = true;
        return f;
    }

    public static SQLObjectFilter ofProcedures() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.procedures = true;
        return f;
    }

    public static SQLObjectFilter ofTableFunctions() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.tFunctions = true;
        return f;
    }

    public static SQLObjectFilter ofScalarFunctions() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.functions = true;
        return f;
    }

    public static SQLObjectFilter ofViews() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.views = true;
        return f;
    }

    public static SQLObjectFilter ofDatabases() {
        SQLObjectFilter f = new SQLObjectFilter();
        f.databases = true;
        return f;
    }

    public static SQLObjectFilter create(Predicate<SQLObject> f) {
        return new Filter2(f);
    }

    private static class Filter2 extends SQLObjectFilter {

        /**
         * Raw type, so test invokes it unchecked; the constructor accepts only
         * Predicate<SQLObject>.
         */
        private final Predicate predicate;

        Filter2(Predicate<SQLObject> f) {
            super();
            this.predicate = f;
        }

        @Override
        public boolean test(SQLObject t) {
            // The inherited flags stay false and are ignored; only the wrapped predicate decides.
            return predicate.test(t);
        }
    }
}
