/*
 * Pairs a selected column with the SelectColumnsHolder it was found in; toString prints them as
 * column: holder.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.transform.dml.SelectColumn;

public class ColumnFrom
{
    private SelectColumn column;
    SelectColumnsHolder holder;

    @Override
    public String toString(){
        return String.format("%s: %s", getColumn(), holder);
    }

    public SelectColumn getColumn(){ return column; }

    public void setColumn(SelectColumn column){this.column = column;}

    public SelectColumnsHolder getHolder(){return holder;}

    public void setHolder(SelectColumnsHolder holder){this.holder = holder;}
}
