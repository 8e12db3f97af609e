package com.torvirix.parsql.sql.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * A fast T-SQL tokenizer. Every character of the input lies in exactly one token, tokens follow
 * each other without gaps and their end offsets are inclusive.
 * <p>
 * {@link #parse(String)} lexes a whole text; a comment, string or quoted name that is not closed
 * runs to the end of the text. {@link #parse(char[], int, int, ITokenState)} lexes one line and can
 * resume inside a token left open by the previous line: it returns only complete tokens and
 * reports an open token through the returned state.
 */
public final class TSQLLexer {

	/**
	 * The reserved keywords of T-SQL.
	 */
	public static final Set<String> KEYWORDS = words("ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC",
			"AUTHORIZATION", "BACKUP", "BEGIN", "BETWEEN", "BREAK", "BROWSE", "BULK", "BY", "CASCADE", "CASE",
			"CHECK", "CHECKPOINT", "CLOSE", "CLUSTERED", "COALESCE", "COLLATE", "COLUMN", "COMMIT", "COMPUTE",
			"CONSTRAINT", "CONTAINS", "CONTAINSTABLE", "CONTINUE", "CONVERT", "CREATE", "CROSS", "CURRENT",
			"CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE", "DBCC",
			"DEALLOCATE", "DECLARE", "DEFAULT", "DELETE", "DENY", "DESC", "DISK", "DISTINCT", "DISTRIBUTED",
			"DOUBLE", "DROP", "DUMP", "ELSE", "END", "ERRLVL", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS",
			"EXIT", "EXTERNAL", "FETCH", "FILE", "FILLFACTOR", "FOR", "FOREIGN", "FREETEXT", "FREETEXTTABLE",
			"FROM", "FULL", "FUNCTION", "GOTO", "GRANT", "GROUP", "HAVING", "HOLDLOCK", "IDENTITY",
			"IDENTITY_INSERT", "IDENTITYCOL", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS",
			"JOIN", "KEY", "KILL", "LEFT", "LIKE", "LINENO", "LOAD", "MERGE", "NATIONAL", "NOCHECK",
			"NONCLUSTERED", "NOT", "NULL", "NULLIF", "OF", "OFF", "OFFSETS", "ON", "OPEN", "OPENDATASOURCE",
			"OPENQUERY", "OPENROWSET", "OPENXML", "OPTION", "OR", "ORDER", "OUTER", "OVER", "PERCENT", "PIVOT",
			"PLAN", "PRECISION", "PRIMARY", "PRINT", "PROC", "PROCEDURE", "PUBLIC", "RAISERROR", "READ",
			"READTEXT", "RECONFIGURE", "REFERENCES", "REPLICATION", "RESTORE", "RESTRICT", "RETURN", "REVERT",
			"REVOKE", "RIGHT", "ROLLBACK", "ROWCOUNT", "ROWGUIDCOL", "RULE", "SAVE", "SCHEMA", "SECURITYAUDIT",
			"SELECT", "SEMANTICKEYPHRASETABLE", "SEMANTICSIMILARITYDETAILSTABLE", "SEMANTICSIMILARITYTABLE",
			"SESSION_USER", "SET", "SETUSER", "SHUTDOWN", "SOME", "STATISTICS", "SYSTEM_USER", "TABLE",
			"TABLESAMPLE", "TEXTSIZE", "THEN", "TO", "TOP", "TRAN", "TRANSACTION", "TRIGGER", "TRUNCATE",
			"TRY_CONVERT", "TSEQUAL", "UNION", "UNIQUE", "UNPIVOT", "UPDATE", "UPDATETEXT", "USE", "USER",
			"VALUES", "VARYING", "VIEW", "WAITFOR", "WHEN", "WHERE", "WHILE", "WITH", "WRITETEXT");

	/**
	 * Names of the built-in functions. They are lexed as KEYWORD only where they are called, that
	 * is when "(" follows; elsewhere they are names like any other.
	 */
	public static final Set<String> BUILD_INS = words(
			// aggregates
			"APPROX_COUNT_DISTINCT", "AVG", "CHECKSUM_AGG", "COUNT", "COUNT_BIG", "GROUPING", "GROUPING_ID", "MAX",
			"MIN", "STDEV", "STDEVP", "STRING_AGG", "SUM", "VAR", "VARP",
			// ranking and analytic
			"CUME_DIST", "DENSE_RANK", "FIRST_VALUE", "LAG", "LAST_VALUE", "LEAD", "NTILE", "PERCENT_RANK",
			"PERCENTILE_CONT", "PERCENTILE_DISC", "RANK", "ROW_NUMBER",
			// strings
			"ASCII", "CHAR", "CHARINDEX", "CONCAT", "CONCAT_WS", "DIFFERENCE", "FORMAT", "LEN", "LOWER", "LTRIM",
			"NCHAR", "PATINDEX", "QUOTENAME", "REPLACE", "REPLICATE", "REVERSE", "RTRIM", "SOUNDEX", "SPACE",
			"STR", "STRING_ESCAPE", "STRING_SPLIT", "STUFF", "SUBSTRING", "TRANSLATE", "TRIM", "UNICODE", "UPPER",
			// date and time
			"DATE_BUCKET", "DATEADD", "DATEDIFF", "DATEDIFF_BIG", "DATEFROMPARTS", "DATENAME", "DATEPART",
			"DATETIME2FROMPARTS", "DATETIMEFROMPARTS", "DATETIMEOFFSETFROMPARTS", "DATETRUNC", "DAY", "EOMONTH",
			"GETDATE", "GETUTCDATE", "ISDATE", "MONTH", "SMALLDATETIMEFROMPARTS", "SWITCHOFFSET", "SYSDATETIME",
			"SYSDATETIMEOFFSET", "SYSUTCDATETIME", "TIMEFROMPARTS", "TODATETIMEOFFSET", "YEAR",
			"CURRENT_TIMEZONE", "CURRENT_TIMEZONE_ID",
			// math
			"ABS", "ACOS", "ASIN", "ATAN", "ATN2", "CEILING", "COS", "COT", "DEGREES", "EXP", "FLOOR", "LOG",
			"LOG10", "PI", "POWER", "RADIANS", "RAND", "ROUND", "SIGN", "SIN", "SQRT", "SQUARE", "TAN",
			// conversion and logic
			"CAST", "PARSE", "TRY_CAST", "TRY_PARSE", "CHOOSE", "IIF", "GREATEST", "LEAST", "ISNULL", "ISNUMERIC",
			// JSON and XML
			"ISJSON", "JSON_ARRAY", "JSON_MODIFY", "JSON_OBJECT", "JSON_PATH_EXISTS", "JSON_QUERY", "JSON_VALUE",
			"OPENJSON",
			// system
			"BINARY_CHECKSUM", "CHECKSUM", "COMPRESS", "CONNECTIONPROPERTY", "CONTEXT_INFO", "CURRENT_REQUEST_ID",
			"CURRENT_TRANSACTION_ID", "DATALENGTH", "DECOMPRESS", "ERROR_LINE", "ERROR_MESSAGE", "ERROR_NUMBER",
			"ERROR_PROCEDURE", "ERROR_SEVERITY", "ERROR_STATE", "FORMATMESSAGE", "GET_FILESTREAM_TRANSACTION_CONTEXT",
			"GETANSINULL", "HOST_ID", "HOST_NAME", "IDENT_CURRENT", "IDENT_INCR", "IDENT_SEED", "MIN_ACTIVE_ROWVERSION",
			"NEWID", "NEWSEQUENTIALID", "ROWCOUNT_BIG", "SCOPE_IDENTITY", "SESSION_CONTEXT", "XACT_STATE",
			// metadata
			"APP_NAME", "APPLOCK_MODE", "APPLOCK_TEST", "ASSEMBLYPROPERTY", "COL_LENGTH", "COL_NAME",
			"COLUMNPROPERTY", "DATABASEPROPERTYEX", "DB_ID", "DB_NAME", "FILE_ID", "FILE_IDEX", "FILE_NAME",
			"FILEGROUP_ID", "FILEGROUP_NAME", "FILEGROUPPROPERTY", "FILEPROPERTY", "FULLTEXTCATALOGPROPERTY",
			"FULLTEXTSERVICEPROPERTY", "INDEX_COL", "INDEXKEY_PROPERTY", "INDEXPROPERTY", "OBJECT_DEFINITION",
			"OBJECT_ID", "OBJECT_NAME", "OBJECT_SCHEMA_NAME", "OBJECTPROPERTY", "OBJECTPROPERTYEX",
			"ORIGINAL_DB_NAME", "PARSENAME", "SCHEMA_ID", "SCHEMA_NAME", "SERVERPROPERTY", "STATS_DATE", "TYPE_ID",
			"TYPE_NAME", "TYPEPROPERTY",
			// security
			"CERTENCODED", "CERTPRIVATEKEY", "HAS_DBACCESS", "HAS_PERMS_BY_NAME", "IS_MEMBER", "IS_ROLEMEMBER",
			"IS_SRVROLEMEMBER", "LOGINPROPERTY", "ORIGINAL_LOGIN", "PERMISSIONS", "PWDCOMPARE", "PWDENCRYPT",
			"SUSER_ID", "SUSER_NAME", "SUSER_SID", "SUSER_SNAME", "USER_ID", "USER_NAME");

	// One state per kind of token that can be left open at a line's end. The syntax highlighter
	// caches the colour of each state the first time it sees it.
	private static final int STATE_NONE = 0;
	private static final int STATE_MULTICOMMENT = 1;
	private static final int STATE_STRING = 2;
	private static final int STATE_BRACES_IDENTIFIER = 3;
	private static final int STATE_DOUBLE_QUOTE_IDENTIFIER = 4;

	private static final LexerState CLOSED = new LexerState(STATE_NONE, 0, null);

	private TSQLLexer() {
	}

	private static Set<String> words(String... words) {
		return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(words)));
	}

	/**
	 * Lexes the whole text. Offsets are relative to text.
	 */
	public static List<ISQLToken> parse(String text) {
		char[] array = text.toCharArray();
		Scanner s = new Scanner(array, 0, array.length, false);
		s.run();
		return s.tokens;
	}

	/**
	 * Lexes array[offset..end) (end exclusive), starting inside the token the state describes.
	 * Offsets of the returned tokens are indices into array.
	 */
	public static TokenResult parse(char[] array, int offset, int end, ITokenState state) {
		Scanner s = new Scanner(array, offset, end, true);
		if (s.resume(state)) {
			s.run();
		}
		return new TokenResult(s.tokens, s.state());
	}

	private static final class LexerState implements ITokenState {
		private final int state;
		private final int nestedCommentLevel;
		private final Optional<TokenType> unfinishedToken;

		LexerState(int state, int nestedCommentLevel, TokenType unfinishedToken) {
			this.state = state;
			this.nestedCommentLevel = nestedCommentLevel;
			this.unfinishedToken = Optional.ofNullable(unfinishedToken);
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public int getNestedCommentLevel() {
			return nestedCommentLevel;
		}

		@Override
		public Optional<TokenType> getUnfinishedToken() {
			return unfinishedToken;
		}

		@Override
		public String toString() {
			return "State=" + state + ", nestedLevel=" + nestedCommentLevel + ", unfinished=" + unfinishedToken;
		}
	}

	private static final class Scanner {
		private final char[] a;
		private final int end;
		private final boolean lineMode;
		private final List<ISQLToken> tokens = new ArrayList<>();
		private int pos;
		/** Kind of the token left open at the end, or null. */
		private TokenType unfinished;
		private int depth;

		Scanner(char[] a, int offset, int end, boolean lineMode) {
			this.a = a;
			this.pos = offset;
			this.end = end;
			this.lineMode = lineMode;
		}

		ITokenState state() {
			if (unfinished == null) {
				return CLOSED;
			}
			switch (unfinished) {
			case MULTICOMMENT:
				return new LexerState(STATE_MULTICOMMENT, depth, TokenType.MULTICOMMENT);
			case BRACES_IDENTIFIER:
				return new LexerState(STATE_BRACES_IDENTIFIER, 0, unfinished);
			case DOUBLE_QUOTE_IDENTIFIER:
				return new LexerState(STATE_DOUBLE_QUOTE_IDENTIFIER, 0, unfinished);
			default:
				return new LexerState(STATE_STRING, 0, TokenType.STRING);
			}
		}

		/**
		 * Finishes the token the previous line left open. Returns false if it is still open at the
		 * end of this segment.
		 */
		boolean resume(ITokenState state) {
			if (state == null) {
				return true;
			}
			TokenType kind = null;
			int level = 1;
			if (state.getNestedCommentLevel() > 0) {
				// The depth comes back from the highlighter with a state of its own choosing.
				kind = TokenType.MULTICOMMENT;
				level = state.getNestedCommentLevel();
			} else if (state.getUnfinishedToken() != null && state.getUnfinishedToken().isPresent()) {
				kind = state.getUnfinishedToken().get();
			} else {
				switch (state.getState()) {
				case STATE_MULTICOMMENT:
					kind = TokenType.MULTICOMMENT;
					break;
				case STATE_STRING:
					kind = TokenType.STRING;
					break;
				case STATE_BRACES_IDENTIFIER:
					kind = TokenType.BRACES_IDENTIFIER;
					break;
				case STATE_DOUBLE_QUOTE_IDENTIFIER:
					kind = TokenType.DOUBLE_QUOTE_IDENTIFIER;
					break;
				default:
					break;
				}
			}
			if (kind == null) {
				return true;
			}
			int start = pos;
			int close;
			switch (kind) {
			case MULTICOMMENT:
			case NESTED_MULTICOMMENT:
				kind = TokenType.MULTICOMMENT;
				close = blockComment(pos, level);
				break;
			case BRACES_IDENTIFIER:
				close = quoted(pos, ']');
				break;
			case DOUBLE_QUOTE_IDENTIFIER:
				close = quoted(pos, '"');
				break;
			case STRING:
			case MULTILINE_STRING:
				kind = TokenType.STRING;
				close = quoted(pos, '\'');
				break;
			default:
				return true;
			}
			if (close < 0) {
				unfinished = kind;
				return false;
			}
			add(kind, start, close);
			return true;
		}

		void run() {
			while (pos < end) {
				int start = pos;
				char c = a[pos];
				char n = pos + 1 < end ? a[pos + 1] : 0;
				switch (c) {
				case '\t':
					add(TokenType.TAB, start, pos + 1);
					break;
				case '\n':
					add(TokenType.NEWLINE, start, pos + 1);
					break;
				case '\r':
					add(TokenType.NEWLINE, start, n == '\n' ? pos + 2 : pos + 1);
					break;
				case ',':
					add(TokenType.COMMA, start, pos + 1);
					break;
				case '(':
					add(TokenType.START_BRACKET, start, pos + 1);
					break;
				case ')':
					add(TokenType.END_BRACKET, start, pos + 1);
					break;
				case ';':
					add(TokenType.STATEMENT_SPLITTER, start, pos + 1);
					break;
				case '\'':
					if (!open(TokenType.STRING, start, quoted(pos + 1, '\''))) {
						return;
					}
					break;
				case '[':
					if (!open(TokenType.BRACES_IDENTIFIER, start, quoted(pos + 1, ']'))) {
						return;
					}
					break;
				case '"':
					if (!open(TokenType.DOUBLE_QUOTE_IDENTIFIER, start, quoted(pos + 1, '"'))) {
						return;
					}
					break;
				case '-':
					if (n == '-') {
						int i = pos + 2;
						while (i < end && a[i] != '\n' && a[i] != '\r') {
							i++;
						}
						add(TokenType.COMMENT, start, i);
					} else {
						operator(start, n);
					}
					break;
				case '/':
					if (n == '*') {
						depth = 1;
						if (!open(TokenType.MULTICOMMENT, start, blockComment(pos + 2, 1))) {
							return;
						}
					} else {
						operator(start, n);
					}
					break;
				case '@':
					add(TokenType.VARIABLE, start, nameEnd(pos + 1));
					break;
				case '.':
					if (isDigit(n)) {
						add(TokenType.NUMBER, start, number(pos));
					} else if (isNameStart(n)) {
						name(start, pos + 1);
					} else {
						add(TokenType.OPERATOR, start, pos + 1);
					}
					break;
				case '$':
					if (isDigit(n) || n == '.' && pos + 2 < end && isDigit(a[pos + 2])) {
						add(TokenType.CURRENCY_NUMBER, start, number(pos + 1));
					} else if (isNameStart(n)) {
						name(start, pos + 1);
					} else {
						add(TokenType.ILLEGAL_OPERATOR, start, pos + 1);
					}
					break;
				case ':':
					if (n == ':') {
						add(TokenType.SCOPE_OR_SYSFUNCTION_OPERATOR, start, pos + 2);
					} else {
						add(TokenType.ILLEGAL_OPERATOR, start, pos + 1);
					}
					break;
				case '=':
				case '~':
					add(TokenType.OPERATOR, start, pos + 1);
					break;
				case '<':
					add(TokenType.OPERATOR, start, n == '=' || n == '>' ? pos + 2 : pos + 1);
					break;
				case '>':
					add(TokenType.OPERATOR, start, n == '=' ? pos + 2 : pos + 1);
					break;
				case '!':
					if (n == '=' || n == '<' || n == '>') {
						add(TokenType.OPERATOR, start, pos + 2);
					} else {
						add(TokenType.ILLEGAL_OPERATOR, start, pos + 1);
					}
					break;
				case '+':
				case '*':
				case '%':
				case '&':
				case '|':
				case '^':
					operator(start, n);
					break;
				case '{':
				case '}':
				case '?':
				case '\\':
				case '`':
					add(TokenType.ILLEGAL_OPERATOR, start, pos + 1);
					break;
				default:
					if ((c == 'N' || c == 'n') && n == '\'') {
						if (!open(TokenType.STRING, start, quoted(pos + 2, '\''))) {
							return;
						}
					} else if (c == '0' && (n == 'x' || n == 'X')) {
						int i = pos + 2;
						while (i < end && Character.digit(a[i], 16) >= 0) {
							i++;
						}
						add(TokenType.HEX_NUMBER, start, i);
					} else if (isDigit(c)) {
						add(TokenType.NUMBER, start, number(pos));
					} else if (isNameStart(c)) {
						name(start, pos);
					} else if (isBlank(c)) {
						int i = pos + 1;
						while (i < end && isBlank(a[i])) {
							i++;
						}
						add(TokenType.WHITESPACE, start, i);
					} else {
						add(TokenType.ERROR, start, pos + 1);
					}
					break;
				}
			}
		}

		/**
		 * Adds the token start..close (close exclusive). A negative close means the token runs past
		 * the end: the whole text's last token in text mode, an unfinished token in line mode.
		 */
		private boolean open(TokenType type, int start, int close) {
			if (close >= 0) {
				add(type, start, close);
				return true;
			}
			if (lineMode) {
				unfinished = type;
				return false;
			}
			add(type, start, end);
			return true;
		}

		private void add(TokenType type, int start, int exclusiveEnd) {
			tokens.add(new Token(type, start, exclusiveEnd - 1));
			pos = exclusiveEnd;
		}

		/** An operator of one character, or two when "=" follows ("+=", "*=", ...). */
		private void operator(int start, char n) {
			add(TokenType.OPERATOR, start, n == '=' ? start + 2 : start + 1);
		}

		/**
		 * Index after the closing quote, or -1. A doubled closing quote is part of the text.
		 */
		private int quoted(int i, char quote) {
			while (i < end) {
				if (a[i] == quote) {
					if (i + 1 < end && a[i + 1] == quote) {
						i += 2;
						continue;
					}
					return i + 1;
				}
				i++;
			}
			return -1;
		}

		/**
		 * Index after the comment's closing, or -1 with depth set to the level still open.
		 */
		private int blockComment(int i, int level) {
			while (i < end) {
				char c = a[i];
				if (c == '*' && i + 1 < end && a[i + 1] == '/') {
					i += 2;
					if (--level == 0) {
						return i;
					}
				} else if (c == '/' && i + 1 < end && a[i + 1] == '*') {
					i += 2;
					level++;
				} else {
					i++;
				}
			}
			depth = level;
			return -1;
		}

		/** End of a number: digits, an optional fraction and an optional exponent. */
		private int number(int i) {
			while (i < end && isDigit(a[i])) {
				i++;
			}
			if (i < end && a[i] == '.') {
				i++;
				while (i < end && isDigit(a[i])) {
					i++;
				}
			}
			if (i + 1 < end && (a[i] == 'e' || a[i] == 'E')) {
				int j = i + 1;
				if ((a[j] == '+' || a[j] == '-') && j + 1 < end) {
					j++;
				}
				if (isDigit(a[j])) {
					i = j;
					while (i < end && isDigit(a[i])) {
						i++;
					}
				}
			}
			return i;
		}

		private int nameEnd(int i) {
			while (i < end && isNamePart(a[i])) {
				i++;
			}
			return i;
		}

		/**
		 * A name with its dotted parts, e.g. db.dbo.tab, db..tab, .tab or dbo. (while typed). A dot
		 * before a bracketed or quoted part is left out, so [dbo].[tab] and dbo.[tab] give the dot
		 * as a token of its own.
		 */
		private void name(int start, int i) {
			boolean dotted = i > start;
			while (true) {
				i = nameEnd(i);
				if (i < end && a[i] == '.') {
					char n = i + 1 < end ? a[i + 1] : 0;
					if (n == '[' || n == '"') {
						break;
					}
					dotted = true;
					i++;
					while (i < end && a[i] == '.' && !(i + 1 < end && (a[i + 1] == '[' || a[i + 1] == '"'))) {
						i++;
					}
					continue;
				}
				break;
			}
			TokenType type = TokenType.IDENTIFIER;
			if (!dotted) {
				String word = new String(a, start, i - start).toUpperCase(Locale.ROOT);
				if (KEYWORDS.contains(word) || BUILD_INS.contains(word) && calledAt(i)) {
					type = TokenType.KEYWORD;
				}
			}
			add(type, start, i);
		}

		/** Whether "(" follows at i, after blanks. */
		private boolean calledAt(int i) {
			while (i < end && (a[i] == ' ' || a[i] == '\t')) {
				i++;
			}
			return i < end && a[i] == '(';
		}

		private static boolean isDigit(char c) {
			return c >= '0' && c <= '9';
		}

		private static boolean isNameStart(char c) {
			return c == '_' || c == '#' || Character.isLetter(c);
		}

		private static boolean isNamePart(char c) {
			return c == '_' || c == '#' || c == '$' || c == '@' || Character.isLetterOrDigit(c);
		}

		private static boolean isBlank(char c) {
			return c == ' ' || c == '\f' || c == '\u000b' || Character.isSpaceChar(c);
		}
	}
}
