/*
 * Reads a CREATE [OR ALTER] PROC[EDURE] header one token at a time with a state machine, following
 * the name and optional ;number into the parameter list, and maps each parameter to the literal
 * text of its default. apply returns true while the tokens still fit the header and false once
 * they stop fitting. getVariableDefaults exposes the live map, which holds only parameters that
 * had a default. For example, @a INT = 5, @b VARCHAR(10) = 'x' yields @a→5 and @b→'x'.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TokenType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Walks the tokens of a CREATE PROCEDURE header and collects the default values of its parameters.
 */
public class Proc extends AProcWalker {

	/**
	 * Current step of the header grammar. It is kept between apply calls and never reset, so one
	 * instance walks one header.
	 */
	private int state = 0;
	/**
	 * Parenthesis depth inside a parameter's data type, so the comma in DECIMAL(10,2) does not end
	 * the parameter.
	 */
	private int brace = 0;
	private String lastVar = null;
	/**
	 * Set once the data type has begun, so an AS that comes after the type ends the walk instead
	 * of being skipped.
	 */
	private boolean dataTypeStarted = false;

	private final Map<String, String> var = new HashMap<>(4, 1f);

	@Override
	public Boolean apply(ISQLToken t, String u) {
		// getEnd is inclusive, hence the +1.
		String token = u.substring(t.getStart(), t.getEnd() + 1);
		// A state that sets the next state and leaves the switch with break or continue hands the
		// same token to that state on the next pass; a return consumes the token.
		while (true) {
			switch (state) {
			case 0:
				if (matches(token, "CREATE")) {
					state = 1;
					return true;
				}
				return false;
			case 1:
				if (matches(token, "OR")) {
					state = 1000;
					return true;
				}
				if (matches(token, "PROC", "PROCEDURE")) {
					state = 2;
					return true;
				}
				return false;
			case 1000:
				if (matches(token, "ALTER")) {
					state = 1;
					return true;
				}
				return false;
			case 2:
				if (isId(t)) {
					state = 3;
					return true;
				}
				if (matches(token, ".")) {
					state = 6;
					return true;
				}
				return false;
			case 3:
				if (matches(token, ".")) {
					state = 6;
					return true;
				}
				// A token that begins with a dot is taken as the rest of the name in one piece.
				if (token.startsWith(".")) {
					state = 7;
					return true;
				}
				// Anything else after the name is not consumed here; state 7 judges it on the next
				// pass.
				state = 7;
				break;
			case 6:
				if (isId(t)) {
					state = 7;
					return true;
				}
				return false;
			case 7:
				stateSwitch: switch (t.getTokenType()) {
				case STATEMENT_SPLITTER:
					state = 666;
					break stateSwitch;
				case START_BRACKET:
					state = 9;
					break stateSwitch;
				case VARIABLE:
					state = 10;
					continue;
				default:
					state = 777;
					break stateSwitch;
				}
				// Only the default branch sets 777, so any token type after the name other than
				// the three above is rejected.
				if (state == 777) {
					return false;
				}
				return true;
			case 9:
				if (t.in(TokenType.VARIABLE)) {
					state = 10;
					break;
				}
				return false;
			case 10:
				lastVar = token;
				dataTypeStarted = false;
				state = 11;
				return true;
			case 11:
				if (matches(token, "AS")) {
					if (dataTypeStarted) {
						return false;
					}
					dataTypeStarted = true;
					return true;
				}
				if (matches(token, "=")) {
					state = 12;
					return true;
				}
				if (matches(token, "(")) {
					brace++;
					return true;
				}
				if (matches(token, ",")) {
					if (brace > 0) {
						return true;
					}
					state = 13;
					return true;
				}
				// A closing parenthesis at depth zero closes the parameter list, which ends the
				// walk.
				if (matches(token, ")")) {
					if (brace == 0) {
						return false;
					}
					brace--;
					return true;
				}
				dataTypeStarted = true;
				return true;
			case 12:
				// The labelled loop runs once; it only lets the switch jump to the store step
				// below.
				defaultsLoop: for (;;) {
					switch (t.getTokenType()) {
					case CURRENCY_NUMBER:
					case DOUBLE_QUOTE_IDENTIFIER:
					case HEX_NUMBER:
					case KEYWORD:
					case NUMBER:
					case STRING:
					case IDENTIFIER:
						break defaultsLoop;
					case VARIABLE:
						// Only @@ system variables are accepted as defaults; a local @variable
						// stops the walk.
						if (!token.startsWith("@@")) {
							return false;
						}
						break defaultsLoop;
					default:
						// A minus sign is held back so that state 14 can store the next literal
						// negated, such as -1.
						if (matches(token, "-")) {
							state = 14;
							return true;
						}
						return false;
					}
				}
				// The stored text comes through the shared cacheTypesAndSubTypes map, so an equal
				// text already kept there is reused instead of this token.
				var.put(lastVar, SQLServerDatabaseContext.cacheTypesAndSubTypes.computeIfAbsent(token, Function.identity()));
				state = 11;
				return true;
			case 13:
				if (t.in(TokenType.VARIABLE)) {
					state = 10;
					dataTypeStarted = false;
					break;
				}
				return false;
			case 14:
				defaultsLoop: for (;;) {
					switch (t.getTokenType()) {
					case CURRENCY_NUMBER:
					case DOUBLE_QUOTE_IDENTIFIER:
					case HEX_NUMBER:
					case KEYWORD:
					case NUMBER:
					case STRING:
						break defaultsLoop;
					default:
						return false;
					}
				}
				var.put(lastVar, "-" + token);
				state = 11;
				return true;
			// After the ; that separates a procedure number, only a number such as the 1 in p;1
			// may follow before the parameters.
			case 666:
				if (t.in(TokenType.NUMBER)) {
					state = 667;
					return true;
				}
				return false;
			case 667:
				defaultsLoop: for (;;) {
					switch (t.getTokenType()) {
					case START_BRACKET:
						state = 9;
						return true;
					case VARIABLE:
						state = 10;
						break defaultsLoop;
					default:
						return false;
					}
				}
				// A variable is re-read by state 10 on the next pass; a bracket was already
				// consumed above.
				break;
			default:
				return false;
			}
		}
	}

	public Map<String, String> getVariableDefaults() {
		return var;
	}
}
