/*
 * Supplies the SQL tokens on the line that holds a given position.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.parsql.sql.transform.ISQLToken;

import java.util.List;

public interface ITokenProvider {
	
	List<ISQLToken> getTokensOnLine(int position);

}
