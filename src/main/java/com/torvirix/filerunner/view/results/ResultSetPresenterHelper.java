/*
 * Turns an exception into a pair of a line number and display text, choosing the format by
 * exception type, and only the two driver-specific branches can set a nonzero line.
 * SQLServerException, a SQLException subclass, is tested before the generic SQLException branch,
 * which would otherwise catch it.
 */
package com.torvirix.filerunner.view.results;

import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.torvirix.dbrunner.SQLRunnerException;
import com.siggemannen.core.Tuple;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

public class ResultSetPresenterHelper {
    /**
     * Drops the line number and keeps only the text.
     */
    public static String getExceptionTraceFromException(Exception exception) {
        return getExceptionInformationFromException(exception).second();
    }
    public static Tuple<Long, String> getExceptionInformationFromException(Exception exception) {
        long line = 0;
        if(exception instanceof SQLServerException) {
            SQLServerException error = (SQLServerException)exception;
            String exceptionError = "State: "+error.getSQLState() + ", error code: " +  error.getErrorCode();
            String exceptionMessage = error.getMessage();
            // Without a server error record the driver's own message is kept, no line or procedure
            // is added, and the line stays 0.
            if(error.getSQLServerError() != null) {
                line = error.getSQLServerError().getLineNumber();
                exceptionError += ", Line: "+line+", ProcName:"+error.getSQLServerError().getProcedureName();
                exceptionMessage = error.getSQLServerError().getErrorMessage();
            }
            exceptionError += "\n"+exceptionMessage;
            return Tuple.of(line, exceptionError);
        }
        else if(exception instanceof SQLRunnerException) {
            SQLRunnerException error = (SQLRunnerException)exception;
            String exceptionError = "State: "+error.getSQLState() + ", error code: " +  error.getErrorCode();
            // Line and procedure are added only when severity is above zero; otherwise the text
            // holds just state and code, and the line stays 0.
            if(error.getErrorSeverity() > 0){
                line = error.getLineNumber();
                exceptionError += ", Line: "+line +", ProcName:"+error.getProcedureName();
            }
            exceptionError += "\n"+error.getMessage();
            return Tuple.of(line, exceptionError);
        }
        else if(exception instanceof SQLException) {
            SQLException error = (SQLException)exception;
            // The message comes first here, unlike the other SQL branches, which put state first.
            return Tuple.of(line, error.getMessage()+"\nState: "+error.getSQLState() + ", error code: " +  error.getErrorCode());
        }
        else {
            StringWriter stringWriter = new StringWriter();
            PrintWriter sw = new PrintWriter(stringWriter);
            exception.printStackTrace(sw);
            return Tuple.of(line, stringWriter.toString());
        }
    }
}
