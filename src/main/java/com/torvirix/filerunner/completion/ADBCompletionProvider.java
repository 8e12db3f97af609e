package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.BasicSQLCompletion;
import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.IWeightedCompletion;
import com.torvirix.filerunner.completion.domain.SQLCompletion;
import com.torvirix.filerunner.completion.domain.SQLFunctionCompletion;
import com.torvirix.filerunner.completion.domain.SQLIndex;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.completion.domain.TextToken;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;
import com.torvirix.filerunner.view.rsyntaxtextarea.TSQLTokenMaker;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.TokenType;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A completion provider base class for database.
 */
public abstract class ADBCompletionProvider extends DefaultCompletionProvider {

	/**
	 * Keyed by database context plus object type, and read in getProviderForSQLObject.
	 */
	protected final Map<Tuple<DatabaseContext, SQLObjectType>, CompletionProvider> contextHash = new HashMap<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(ADBCompletionProvider.class);

	/**
	 * Wraps a string so that equals and hashCode ignore case while the original spelling is kept.
	 * For example, "Orders" and "ORDERS" are equal, and toString shows the lowercase form.
	 */
	public static class Wrapee {
		private final String original;
		private final String lowercase;

		public Wrapee(String s) {
			original = s;
			lowercase = s.toLowerCase();
		}

		@Override
		public int hashCode() {
			return lowercase.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return lowercase.equals(((Wrapee) obj).lowercase);
		}

		/**
		 * @return the original
		 */
		public String getOriginal() {
			return original;
		}

		/**
		 * @return the lowercase
		 */
		public String getLowercase() {
			return lowercase;
		}

		@Override
		public String toString() {
			return "\"" + lowercase + "\"";
		}
	}

	/**
	 * A completion that corresponds to a simple value string
	 *
	 * @param value
	 *            The string
	 * @return The completion
	 */
	protected IWeightedCompletion createCompletionFromString(String value) {
		BasicSQLCompletion cc = new BasicSQLCompletion(this, value);
		// Relevance -1 puts plain strings below columns (1 or 2) and tables or aliases (3).
		cc.setRelevance(-1);
		return cc;
	}

	protected IWeightedCompletion createCompletionFromVariable(DeclareBlock f) {
		// Parameters and declared variables get different icons. The summary is the upper-cased
		// type plus any default, for example "INT DEFAULT 5".
		return new BasicSQLCompletion(this, f.getVariable(),
				(f instanceof ParameterBlock ? CompletionUtils.PARAMETER_ICON : CompletionUtils.VARIABLE_ICON),
				f.type.toUpperCase() + this.getDefault(f), "");
	}

	private String getDefault(DeclareBlock f) {
		if (f.getDefaultValue() != null) {
			// Long default values are abbreviated to 100 characters to keep the summary short.
			return " DEFAULT " + StringUtils.abbreviate(f.getDefaultValue(), 100);
		} else {
			return "";
		}
	}

	/**
	 * A completion that corresponds to a column
	 *
	 * @param so
	 *            The object owning the column
	 * @param sob
	 *            The column
	 * @return The completion
	 */
	protected IWeightedCompletion createCompletionFromColumn(SQLObject so, ISQLColumn sob) {
		// Relevance 2 ranks columns with a known owner above bare column completions, which have
		// relevance 1.
		return new SQLCompletion(this, so, sob, CompletionUtils.COLUMN_ICON, 2, false, sob.getType());
	}

	/**
	 * A completion that corresponds to a table or an alias
	 *
	 * @param column
	 *            The table/alias
	 * @return The completion
	 */
	protected IWeightedCompletion createCompletionFromTableOrAlias(String column) {
		BasicSQLCompletion col = new BasicSQLCompletion(this, column);
		col.setRelevance(3);
		return col;
	}

	/**
	 * True iff column is part of the primary key
	 *
	 * @param so
	 *            The object whose indexes are checked
	 * @param sub
	 *            The column to check
	 * @return boolean
	 */
	public boolean isColumnPartOfPK(SQLObject so, ISQLColumn sub) {
		// Only primary indexes are checked. Names are compared exactly, including case, and an
		// index column with a null name never matches.
		for (SQLIndex ix : so.getIndexes()) {
			if (!ix.isPrimary()) {
				continue;
			}
			for (SQLSubObject sox : ix.getColumns()) {
				if (sox.getName() != null && sox.getName().equals(sub.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A completion that corresponds to a column - without table.
	 *
	 * @param column
	 *            The column
	 * @return The completion
	 */
	protected IWeightedCompletion createCompletionFromColumn(String column) {
		BasicSQLCompletion basicSQLCompletion = new BasicSQLCompletion(this, column, CompletionUtils.COLUMN_ICON);
		basicSQLCompletion.setRelevance(1);
		return basicSQLCompletion;
	}

	/**
	 * A completion that corresponds to a column - including table or anything.
	 *
	 * @param column
	 *            The column
	 * @param alias
	 *            If the column relies on only an alias
	 * @return The completion
	 */
	protected IWeightedCompletion createCompletionFromColumn(String column, String alias) {
		if (alias != null && alias.length() > 0) {
			// Column "id" with alias "o" becomes "o.id". A null or empty alias leaves the bare
			// column name.
			column = alias + "." + column;
		}
		BasicSQLCompletion basicSQLCompletion = new BasicSQLCompletion(this, column, CompletionUtils.COLUMN_ICON);
		basicSQLCompletion.setRelevance(1);
		return basicSQLCompletion;
	}

	/**
	 * A completion for the specified object.
	 *
	 * @param l
	 *            The object
	 * @param appendSchema
	 *            Whether the schema is part of the completion
	 * @return The completion. This will be a {@link SQLFunctionCompletion} for
	 *         functions and procedures; otherwise, it will be a
	 *         {@link SQLCompletion}.
	 */
	protected IWeightedCompletion createCompletionFromSQLObject(SQLObject l, boolean appendSchema) {
		SQLObjectType objectType = l.getSQLType();
		ImageIcon icon = CompletionUtils.getIconForType(l);
		// User-defined functions and procedures, and built-ins not marked "niladic" in their
		// custom properties, complete with a parameter list from a delegate provider.
		if (!l.isBuiltIn() && ListUtils.in(objectType, SQLObjectType.INLINE_TABLE_FUNCTION,
				SQLObjectType.SCALAR_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.STORED_PROCEDURE,
				SQLObjectType.TABLE_FUNCTION)) {
			return new SQLFunctionCompletion(this.getProviderForSQLObject(l), l, icon, this.relevance(l), appendSchema);
		} else if (l.isBuiltIn() && (l.getCustomProperties() == null
				|| !(Boolean) l.getCustomProperties().get("niladic"))) {
			return new SQLFunctionCompletion(this.getProviderForSQLObject(l), l, icon, this.relevance(l), appendSchema);
		} else {
			// Everything else, including niladic built-ins, completes as the name alone.
			return new SQLCompletion(this, l, icon, this.relevance(l), appendSchema);
		}

	}
	
	protected String getTypeFromObject(SQLObject so) {
		String type = null;
		switch (so.getSQLType()) {
		case DATABASE:
			type = "Database";
		break;
		case INLINE_TABLE_FUNCTION:
			type = "Inline table function";
		break;
		case SCALAR_FUNCTION:
			type = "Scalar function";
		break;
		case TABLE_FUNCTION:
			type = "Table function";
		break;
		case STORED_PROCEDURE:
			type = "Procedure";
		break;
		case TABLE:
			type = "Table";
		break;
		case VIEW:
			type = "View";
		break;
		case SCHEMA:
			type = "Schema";
		break;
		case SYNONYM:
			type = "Synonym";
		break;
		default:
			type = "Other";
		break;

		}

		// For example, a built-in scalar function is described as "Built-in Scalar function".
		if (so.isBuiltIn()) {
			type = "Built-in " + type;
		}
		return type;
	}

	private CompletionProvider getProviderForSQLObject(SQLObject so) {
		Tuple<DatabaseContext, SQLObjectType> contextType = Tuple.of(so.getContext(), so.getSQLType());
		CompletionProvider val = this.contextHash.get(contextType);
		// When there is no entry, a new delegate is built from the context's parameter-list
		// delimiters and the subclass's separator.
		if (val == null) {
			char paramStart = so.getContext().getParameterListStart(so);
			char paramEnd = so.getContext().getParameterListEnd(so);
			String paramList = this.getParameterListSeparator();
			val = new DBCompletionProviderDelegate(this, paramStart, paramEnd, paramList);
		}
		return val;
	}

	/**
	 * Returns true if the caret is on a comment line.
	 *
	 * @param area
	 *            Text area.
	 * @return boolean
	 */
	protected boolean isOnCommentedLine(RSyntaxTextArea area) {
		// Check if 'area' is currently focused on a SQL comment by tokenizing

		// Get caret position
		int caretPos = area.getCaretPosition();
		Document doc = area.getDocument();

		// Get line number
		Element map = doc.getDefaultRootElement();
		int lineNum = map.getElementIndex(caretPos);

		// Get tokens for line
		Token tokenListForLine = area.getTokenListForLine(lineNum);
		// An end-of-line comment token at or before the caret runs to the end of the line, so the
		// caret is inside it. Scanning stops at the token that holds the caret.
		while (tokenListForLine != null) {
			int type = tokenListForLine.getType();
			if (type == Token.COMMENT_EOL) {
				return true;
			}

			if (tokenListForLine.containsPosition(caretPos)) {
				if (tokenListForLine.getType() == Token.COMMENT_MULTILINE
						|| tokenListForLine.getType() < -100000 /* Pseudo type, really a multiline */) {
					return true;
				}

				return false;
			}
			tokenListForLine = tokenListForLine.getNextToken();
		}
		return false;
	}

	protected boolean isOnString(RSyntaxTextArea area) {
		// Check if 'area' is currently focused on a SQL string by tokenizing

		// Get caret position
		int caretPos = area.getCaretPosition();
		Document doc = area.getDocument();

		// Get line number
		Element map = doc.getDefaultRootElement();
		int lineNum = map.getElementIndex(caretPos);

		// Get tokens for line
		Token tokenListForLine = area.getTokenListForLine(lineNum);
		while (tokenListForLine != null) {

			// A caret right after the end of a string also counts as on the string
			if (tokenListForLine.containsPosition(caretPos)
					|| tokenListForLine.getEndOffset() == caretPos && tokenListForLine.getType() == Token.LITERAL_CHAR) {
				if (tokenListForLine.getType() == Token.LITERAL_CHAR) {
					return true;
				}

				return false;
			}
			tokenListForLine = tokenListForLine.getNextToken();
		}
		return false;
	}

	/**
	 * Returns the last significant token before the caret and the token at or after the caret,
	 * each with its text taken from the caret's line. Either one may be null.
	 */
	protected Tuple<TextToken, TextToken> getPreviousToken(RSyntaxTextArea sta) {
		int lineNumber = sta.getCaretLineNumber();

		// A negative token type on the previous line means a token continues onto
		// this line, so the text area's own tokens are used instead of lexing the line
		Token tokenOnLine = sta.getTokenListForLine(lineNumber);
		Token tokenOnLinePrev = null;
		boolean wrapped = false;
		if (lineNumber > 0) {

			tokenOnLinePrev = sta.getTokenListForLine(lineNumber - 1);

			// Token.NULL marks the end of the token list, and the first negative type found ends
			// the search.
			while (tokenOnLinePrev != null && tokenOnLinePrev.getType() != Token.NULL) {
				if (tokenOnLinePrev.getType() < 0) {
					wrapped = true;
					break;
				}
				tokenOnLinePrev = tokenOnLinePrev.getNextToken();
			}

		}
		List<ISQLToken> tokens = null;
		String line = TextPaneUtil.getTextOnLine(sta);
		if (wrapped && tokenOnLine != null) {
			tokens = this.fromRSToken(sta.getTokenListForLine(lineNumber));
		} else {
			// The lexer sees only the caret's line, so token offsets are relative to the start of
			// that line.
			tokens = TSQLLexer.parse(line);
		}

		int charPos = sta.getCaretOffsetFromLineStart();

		ISQLToken lastT = null;
		ISQLToken currToken = null;
		for (ISQLToken t : tokens) {
			if (t.in(TokenType.WHITESPACE, TokenType.NEWLINE, TokenType.COMMENT, TokenType.MULTICOMMENT, TokenType.NESTED_MULTICOMMENT, TokenType.TAB)) {
				continue;
			}

			// A token ending at charPos - 1 or later is the one being typed. For example, with the
			// caret at 5 after "SELEC" (end 4), that token is current.
			if (t.getEnd() >= (charPos - 1)) {
				currToken = t;
				break;
			}
			lastT = t;
		}

		// getEnd is inclusive, which is why substring uses end + 1.
		TextToken prev = lastT != null ? new TextToken(lastT, line.substring(lastT.getStart(), lastT.getEnd() + 1)) : null;
		TextToken curr = currToken != null ? new TextToken(currToken, line.substring(currToken.getStart(), currToken.getEnd() + 1)) : null;

		return new Tuple<>(prev, curr);

	}

	private List<ISQLToken> fromRSToken(Token token) {
		List<ISQLToken> tokens = new ArrayList<>();
		int lineStart = token != null ? token.getOffset() : 0;
		while (token != null && token.getType() != Token.NULL) {
			tokens.add(new com.torvirix.parsql.sql.transform.Token(TSQLTokenMaker.mapTokenToToken(token.getType()), token.getOffset() - lineStart, token.getEndOffset() - 1 - lineStart));
			token = token.getNextToken();
		}
		return tokens;
	}

	/**
	 * Convenience method for calculating the relevance of an object based upon its
	 * {@link SQLObjectType} and whether it is a system object.
	 *
	 * @param o
	 *            The object
	 * @return The relevance
	 */
	protected int relevance(SQLObject o) {
		// User tables, views and other user objects get 1, and user routines get -2. System
		// tables, views and routines get -3, other system objects get -5, databases and schemas
		// get -4, and system ones get -6.
		SQLObjectType objectType = o.getSQLType();
		if (objectType.in(SQLObjectType.DATABASE, SQLObjectType.SCHEMA)) {
			return o.isSystemObject() ? -6 : -4;
		} else if (objectType.in(SQLObjectType.VIEW, SQLObjectType.TABLE)) {
			if (o.isSystemObject()) {
				return -3;
			} else {
				return 1;
			}
		} else if (objectType.in(SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.STORED_PROCEDURE,
				SQLObjectType.TABLE_FUNCTION)) {
			return o.isSystemObject() ? -3 : -2;
		}
		return o.isSystemObject() ? -5 : 1;
	}

	/**
	 * Logs every triple where a < b and b < c but a > c, meaning compareTo is not transitive.
	 * Every element must be an IWeightedCompletion. All n³ triples are checked, so 100 completions
	 * take a million iterations.
	 */
	protected void verifyCompletions(List<Completion> completions) {
		for (int i = 0; i < completions.size(); i++) {
			for (int j = 0; j < completions.size(); j++) {
				for (int x = 0; x < completions.size(); x++) {
					IWeightedCompletion first = (IWeightedCompletion) completions.get(i);
					IWeightedCompletion second = (IWeightedCompletion) completions.get(j);
					IWeightedCompletion third = (IWeightedCompletion) completions.get(x);

					int compareTo = first.compareTo(second);
					int compareToSecondThird = second.compareTo(third);
					int compareToFirstThird = first.compareTo(third);

					if (compareTo < 0 && compareToSecondThird < 0 && compareToFirstThird > 0) {
						LOGGER.error("Error between: " + first + ", rel:" + first.getRelevance() + ", weight:" + first.getWeight() + " to " + second + ", rel:"
								+ second.getRelevance() + ", weight:" + second.getWeight() + third + ", rel:" + third.getRelevance() + ", weight:"
								+ third.getWeight() + ", result1:" + compareTo + ", result23:" + compareToSecondThird + " result13:" + compareToFirstThird);
					}
				}
			}
		}
	}
}
