/*
 * Provides SQL auto-completion, hover tooltips and identifier popup actions for a T-SQL editor
 * text area. A document listener reparses the whole text on every edit and stores the resulting
 * SQLFile in a shared field, and a volatile flag marks a parse that is still pending; completion,
 * tooltip and popup code all read that shared tree. Completion starts at the caret: it finds the
 * previous and current token and the grammar rule at the caret, picks a context (table source,
 * EXEC target, USE, or expression), queries the SQLManager catalog plus objects declared earlier
 * in the script, and then walks the select-column holders of the enclosing query to add source
 * aliases and columns. Every catalog candidate is ranked by weight(), which mixes recorded usage
 * history with how closely its name matches the typed text. close() undoes the registrations made
 * by the constructor and clears the shared state, so it must be called when the editor goes away.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.commands.AdvanceEditorCommands;
import com.torvirix.filerunner.commands.NextOccurancesAction;
import com.torvirix.filerunner.commands.PreviousOccurancesAction;
import com.torvirix.filerunner.completion.domain.BasicSQLCompletion;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.FunctionArgs;
import com.torvirix.filerunner.completion.domain.FunctionDocX;
import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.ISQLCompletion;
import com.torvirix.filerunner.completion.domain.IUsageObject;
import com.torvirix.filerunner.completion.domain.IWeightedCompletion;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectFilter;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.completion.domain.SQLObjectUsage;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.completion.domain.TextToken;
import com.torvirix.filerunner.completion.domain.Usage;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.edit.HolderState;
import com.torvirix.filerunner.sql.edit.IEditor;
import com.torvirix.filerunner.sql.edit.IParseResult;
import com.torvirix.filerunner.sql.sqlserver.CaretPosition;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.sqlserver.ColumnFrom;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.ClauseHolder;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.declare.DeclareType;
import com.torvirix.filerunner.sql.transform.dml.Execute;
import com.torvirix.filerunner.sql.transform.dml.InsertQuery;
import com.torvirix.filerunner.sql.transform.dml.InsertTarget;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.dml.UpdateQuery;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.FullExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.FunctionCall;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;
import com.torvirix.filerunner.sql.transform.select.source.DerivedTable;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.torvirix.filerunner.sql.transform.select.source.TableVariable;
import com.torvirix.filerunner.sql.transform.select.source.join.Apply;
import com.torvirix.filerunner.sql.transform.select.source.join.BaseJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.CrossJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.MergeJoin;
import com.torvirix.filerunner.sql.transform.select.source.join.OldStyleJoin;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupAction;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupHandler;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.PopupAction;
import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.TokenType;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.awt.event.MouseEvent;
import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionCellRenderer;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.ToolTipSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts for a single editor as completion provider, token source, tooltip supplier, popup handler
 * and usage listener; it registers itself with the editor in the constructor and stays registered
 * until close() is called.
 */
public class DBCompletion extends ADBCompletionProvider implements ITokenProvider, ToolTipSupplier, IPopupHandler,
        Closeable, ICompletionListener {

    /**
     * One minute in milliseconds; weight() multiplies it to build its 1, 10 and 60 minute recency
     * bands.
     */
    private static final long MINUTE = 1000L * 60L;
    private static final ImageIcon CTE_ICON = IconUtils.getSmallIcon("cte.png");
    /**
     * Object types that can appear as a row source in a FROM clause; used for table-source
     * completion inside table_sources and as the default type set of getObjectFromName.
     */
    private static final SQLObjectType[] DEFAULT_TABLE_SOURCES = new SQLObjectType[] { SQLObjectType.TABLE,
            SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.TABLE_FUNCTION, SQLObjectType.VIEW };

    private JTextComponent textArea;
    private final SQLManager sqlManager;

    /**
     * True from the moment a reparse starts until the parse callback stores the new tree;
     * rule-based checks are skipped while it is set because the tree then no longer matches the
     * text. Volatile so a write made in the parse callback is seen by readers that poll it, such
     * as getParseTree.
     */
    private volatile boolean needReScan = false;

    /**
     * Maps a document line index to the inclusive range (first token index, last token index) of
     * its tokens; generateTokenMap fills it and overwrites entries on each call, and entries are
     * never removed.
     */
    private final Map<Integer, Tuple<Integer, Integer>> tokenMap = new HashMap<>();

    /**
     * Latest parse of the whole document, replaced by the TokenReScanner callback; null before the
     * first parse delivers a tree and after close().
     */
    private SQLFile parseTree;
    private static final Logger LOGGER = LoggerFactory.getLogger(DBCompletion.class);

    private final IPopupHandler popupHandler;

    /**
     * Plain strings offered in expression context when their lowercase form starts with the typed
     * text without being equal to it.
     */
    private final Set<Wrapee> wrappies = new HashSet<>();

    private final IEditor parser;

    private TokenReScanner tokenReScanner;

    /**
     * A manifest implementation version is present only when running from a packaged build, which
     * is taken as production and silences logDebug.
     */
    boolean isProd = this.getClass().getPackage().getImplementationVersion() != null;

    /**
     * Order matters: completion settings are applied first, then the provider registers itself as
     * tooltip supplier, sets the template provider as parent, and finally attaches the rescanner
     * and runs one parse so a tree can exist before the user types anything.
     */
    public DBCompletion(RSyntaxTextArea jtc, CompletionProvider templateProvider, SQLManager sqlManager,
            IPopupHandler popupHandler, IEditor parser) {
        this.popupHandler = popupHandler;
        this.parser = parser;
        // Parameterized completions such as function calls are inserted as name(arg1, arg2) using
        // these delimiters.
        setParameterizedCompletionParams('(', ", ", ')');
        this.sqlManager = sqlManager;
        // The popup opens automatically after any of these characters, so '@' triggers variables,
        // '#' temp tables, '.' qualified names, and space and digits continue an identifier.
        setAutoActivationRules(true, "@#. _1234567890");
        this.textArea = jtc;

        jtc.setToolTipSupplier(this);
        this.setParent(templateProvider);
        setListCellRenderer(new CompletionCellRenderer());
        tokenReScanner = new TokenReScanner();
        jtc.getDocument().addDocumentListener(tokenReScanner);
        // Runs an initial parse with no event; the listener otherwise only fires on later edits.
        tokenReScanner.setValueFromDocument(null);
    }

    private Map<Integer, Tuple<Integer, Integer>> generateTokenMap(List<ISQLToken> tokens, int line) {
        Element x = textArea.getDocument().getDefaultRootElement();
        int end = 0;
        int startToken = 0;
        int currToken = 0;
        int loopcount = 0;
        int loopcount2 = 0;
        for (int i = 0; i < Math.min(line + 1, x.getElementCount()); i++) {
            loopcount2++;
            Element e = x.getElement(i);
            // End offset minus one excludes the line terminator, so a token must end before the
            // newline to count as fully on this line.
            end = e.getEndOffset() - 1;
            startToken = currToken;
            for (int j = currToken; j < tokens.size(); j++) {
                loopcount++;
                ISQLToken t = tokens.get(j);
                // Tokens ending inside the line are part of it; when such a token is the last one
                // in the list the range has to be closed here because no later token will trigger
                // the closing branch.
                if (t.getEnd() <= end) {
                    if (j == tokens.size() - 1) {
                        tokenMap.put(i, new Tuple<>(startToken, j));
                        currToken = j + 1;
                    }
                    continue;
                }
                // The first token starting after the line closes the range at the previous token;
                // for a line without tokens this yields (k, k-1), an empty range that
                // getTokensOnLine turns into an empty list.
                if (t.getStart() > end) {
                    tokenMap.put(i, new Tuple<>(startToken, j - 1));
                    currToken = j;
                } else {
                    // A token that starts on this line but ends past it, such as a multi-line
                    // comment, is included here and currToken stays on it, so the next line's
                    // range also begins with that token.
                    tokenMap.put(i, new Tuple<>(startToken, j));
                    currToken = j;
                }

                break;
            }
            // Lines after the last token get an empty range.
            if (startToken > 0 && startToken == tokens.size()) {
                tokenMap.put(i, new Tuple<>(startToken, startToken - 1));
            }
        }
        return tokenMap;
    }

    /**
     * Debug logging that is skipped entirely in production builds, avoiding the formatting work
     * for the frequent calls inside completion.
     */
    protected void logDebug(String message, Object... args) {
        if (isProd)
            return;

        LOGGER.debug(message, args);

    }

    @Override
    protected List<Completion> getCompletionsImpl(JTextComponent comp) {
        TextPaneUtil.fixDotAndMarks((RTextArea) comp);

        String text = this.getAlreadyEnteredText(comp);

        List<Completion> retVal = new ArrayList<>();
        try {

            retVal.addAll(getMatchingCompletions((RSyntaxTextArea) comp, text, completions));
        } catch (Exception e) {
            LOGGER.error("Error while building completion tree", e);
        }
        return retVal;
    }

    /**
     * Returns the given completions plus context candidates for the caret. It returns only the
     * given list when text is null or the caret is in a comment or string. Phase one picks a
     * single context: table source, EXEC target, USE database, or expression; phase two needs a
     * parse tree and adds variables, INSERT column-list columns, and finally the aliases and
     * columns of the query sources visible at the caret.
     */
    List<Completion> getMatchingCompletions(RSyntaxTextArea rsta, String text, List<Completion> compl) {
        List<Completion> retVal = new ArrayList<>();
        retVal.addAll(compl);
        if (text == null)
            return retVal;
        if (isOnCommentedLine(rsta))
            return retVal;
        if (isOnString(rsta))
            return retVal;
        // Fuzzy regex built from the typed text, used to match declared object and variable names
        // beyond a plain prefix.
        String pattY = FilterHelper.getRegexFromString2(text);
        SQLServerSQLService sc = new SQLServerSQLService();

        int caretpos = rsta.getCaretPosition();

        // The first element is the token before the one being edited, used to detect keywords such
        // as FROM or EXEC; the second is the token under the caret, whose text is split into
        // qualifier and started column name further down.
        Tuple<TextToken, TextToken> tt = getPreviousToken(rsta);
        TextToken t = tt.first();
        TextToken curr = tt.second();
        // Schema part of the current token; the branches below call length() on it, so an empty
        // string stands for no schema typed.
        String schema = sqlManager.getMaybeSchema(curr != null ? curr.getText() : null);
        Tuple<ParserRuleContext, String> tokenAtCursor = getTokenAtCursor(rsta);
        // Variables, table variables, temp tables and similar objects declared before the caret;
        // declareTables keeps only those that can be selected from.
        List<SQLObject> declareObjects = getDeclaredObjects(caretpos);
        List<SQLObject> declareTables = declareObjects.stream().filter(CompletionUtils.SELECTABLE_PREDICATE)
                .collect(Collectors.toList());

        // Set when the table-source or procedure branch ran; phase two then adds only CTE names
        // and returns early, because columns make no sense there.
        boolean inFromContext = false;

        // The numbers are ANTLR rule indices of TSqlParser
        boolean inCommaList = tokenAtCursor != null && !needReScan
                && ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_select_list)
                && (",".equals(tokenAtCursor.second()) || ".".equals(tokenAtCursor.second()));

        // Table-source context: the caret sits inside a table_name rule, or the previous token is
        // a keyword that is followed by a table, as in "SELECT * FROM dbo.Cu" or "DELETE Or".
        if ((tokenAtCursor != null && CompletionUtils.isInExpression(tokenAtCursor.first(), TSqlParser.RULE_table_name, TSqlParser.RULE_full_table_name))
                || (t != null && CompletionUtils.tokenMatches(t, "FROM", "DELETE", "JOIN", "APPLY", "INTO"))) {
            String dbFromToken = null;
            if (tokenAtCursor != null) {

                // Inside table_sources every DEFAULT_TABLE_SOURCES type, system objects included,
                // is offered; in a table_name elsewhere only non-system tables fit.
                boolean fromRule = CompletionUtils.isInExpression(tokenAtCursor.first(), TSqlParser.RULE_table_sources);
                // Database part of the typed entity; when one was typed, database names are not
                // offered below since the user is already past that level.
                dbFromToken = sqlManager.parseEntity(tokenAtCursor.second()).map(EntityName::getDatabase).orElse(null);

                // With nothing typed, "(" is offered so a derived table can be started.
                if (text.length() == 0) {
                    retVal.add(createCompletionFromString("("));
                }

                // The schema prefix is inserted only when the context needs one, the object has a
                // schema, and the typed text does not already contain it; for "sales.Ord" matching
                // sales.Orders no second "sales." is added.
                retVal.addAll(sqlManager.getByNamePattern(tokenAtCursor.second(),
                        fromRule ? DEFAULT_TABLE_SOURCES : new SQLObjectType[] { SQLObjectType.TABLE }).stream()
                        .filter(f -> fromRule || !f.isSystemObject())
                        .map(l -> weight(
                                createCompletionFromSQLObject(l,
                                        sqlManager.getCurrentContext().needsSchema(l)
                                                && !StringUtils.isEmpty(l.getSchemaName())
                                                && !tokenAtCursor.second().toUpperCase()
                                                        .contains(l.getSchemaName().toUpperCase())),
                                l.getName(), tokenAtCursor.second()))
                        .collect(Collectors.toList()));
            } else {

                // No rule at the caret, so the catalog is filtered by the raw text; when a schema
                // was typed the filter is narrowed to it and "schema." is stripped from the text,
                // e.g. schema "dbo" and text "dbo.Cu" search for "Cu" among dbo objects.
                String s = schema;
                Predicate<SQLObject> ff = CompletionUtils.SELECTABLE_PREDICATE;
                if (s.length() > 0) {
                    ff = CompletionUtils.SELECTABLE_PREDICATE.and(o -> o.getSchemaName().equalsIgnoreCase(s));
                }
                retVal.addAll(sqlManager
                        .getByFilter(ff,
                                s.length() == 0 ? text : text.replace(s + ".", ""))
                        .map(l -> weight(
                                createCompletionFromSQLObject(l,
                                        s.length() == 0 && sqlManager.needsSchema(l)
                                                && !StringUtils.isEmpty(l.getSchemaName())),
                                l.getName(), text))
                        .collect(Collectors.toList()));
            }
            // Database names are offered only when neither a schema nor a database has been typed.
            if (schema.length() == 0 && (dbFromToken == null || dbFromToken.length() == 0)) {
                Predicate<SQLObject> f = SQLObjectFilter.ofDatabases();
                retVal.addAll(
                        sqlManager.getByFilter(f, text)
                                .map(l -> weight(createCompletionFromSQLObject(l, false), l.getName(), text))
                                .collect(Collectors.toList()));
            }
            // Declared tables match by case-insensitive prefix or by the fuzzy pattern, and are
            // dropped when the catalog already holds an object of the same full name and type, so
            // catalog entries are not listed twice.
            retVal.addAll(declareTables.stream()
                    .filter(vv -> text.length() == 0
                            || (text.length() <= vv.getName().length()
                                    && vv.getName().substring(0, text.length()).equalsIgnoreCase(text))
                            || (text.length() > 0 && vv.getName().matches(pattY)))
                    .filter(vv -> sqlManager.getByName(vv.getFullName(), vv.getSQLType()).size() == 0)
                    .map(l -> weight(createCompletionFromSQLObject(l, false), l.getName(), text))
                    .collect(Collectors.toList()));
            inFromContext = true;
        } else if (t != null && t.getText().equalsIgnoreCase("EXEC") | t.getText().equalsIgnoreCase("EXECUTE")
                | (tokenAtCursor != null
                        && ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_execute_body)
                        && ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_func_proc_name_server_database_schema))) {
            // Procedure context after EXEC/EXECUTE or inside the procedure name of an execute
            // body; found procedures are kept so same-named declared procedures can be excluded
            // below.
            List<SQLObject> procs = new ArrayList<>();

            if (tokenAtCursor != null) {

                procs.addAll(sqlManager.getByNamePattern(tokenAtCursor.second(), SQLObjectType.STORED_PROCEDURE));
                retVal.addAll(procs.stream()
                        .map(l -> weight(
                                createCompletionFromSQLObject(l,
                                        sqlManager.getCurrentContext().needsSchema(l)
                                                && !StringUtils.isEmpty(l.getSchemaName())
                                                && !tokenAtCursor.second().toUpperCase()
                                                        .contains(l.getSchemaName().toUpperCase())),
                                l.getName(), tokenAtCursor.second()))
                        .collect(Collectors.toList()));
            } else {
                // Without a rule at the caret, procedures are filtered by the typed text and, when
                // a schema was typed, by that schema.
                Predicate<SQLObject> f = SQLObjectFilter.ofProcedures();
                String s = schema;
                if (s.length() > 0) {
                    f = f.and(o -> o.getSchemaName().equalsIgnoreCase(s));
                }
                procs.addAll(sqlManager.getByFilter(f, text).collect(Collectors.toList()));
                retVal.addAll(procs.stream()
                        .map(l -> weight(createCompletionFromSQLObject(l, false), l.getName(), text))
                        .collect(Collectors.toList()));
            }
            // Declared procedures need the current context for identifier comparison, so they and
            // the inFromContext flag are added only when one exists.
            if (sqlManager.getCurrentContext() != null) {
                retVal.addAll(declareObjects.stream().filter(vv -> vv.ofType(SQLObjectType.STORED_PROCEDURE))
                        .filter(vv -> text.length() == 0
                                || (text.length() <= vv.getName().length()
                                        && vv.getName().substring(0, text.length()).equalsIgnoreCase(text))
                                || (text.length() > 0 && vv.getName().matches(pattY)))
                        .filter(vv -> !procs.stream().anyMatch(
                                am -> sqlManager.getCurrentContext().isSameIdentifier(vv.getFullName(), am)))
                        .map(l -> weight(createCompletionFromSQLObject(l, false), l.getName(), text))
                        .collect(Collectors.toList()));
                inFromContext = true;
            }
        } else if ((t != null && t.getText().equalsIgnoreCase("USE"))) {
            // After USE only database names make sense.
            Predicate<SQLObject> f = SQLObjectFilter.ofDatabases();
            retVal.addAll(
                    sqlManager.getByFilter(f, text)
                            .map(l -> weight(createCompletionFromSQLObject(l, false), l.getName(), text))
                            .collect(Collectors.toList()));

        } else if ((text.length() <= 0 && curr == null) || tokenAtCursor == null
                || !ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_select_list_elem, TSqlParser.RULE_expression)) {
            // No known context and no expression at the caret: no extra catalog candidates, though
            // phase two below still runs.
            logDebug("Missed all suggested places");
        }

        else {
            // Expression context offers scalar functions, restricted to the typed schema when
            // there is one.
            Predicate<SQLObject> finalPredicate = obj -> obj.ofType(SQLObjectType.SCALAR_FUNCTION);
            Predicate<SQLObject> f2 = obj -> obj.ofType(SQLObjectType.SCALAR_FUNCTION);
            boolean filter = true;
            String s = schema;
            if (schema.length() > 0) {
                finalPredicate = f2;
                finalPredicate = finalPredicate.and(o -> o.getSchemaName().equalsIgnoreCase(s));
            } else if (tokenAtCursor != null && tokenAtCursor.first() instanceof TSqlParser.Full_column_nameContext
                    && ((TSqlParser.Full_column_nameContext) tokenAtCursor.first()).tablename != null) {
                // On a qualified column reference such as "o.Na" only columns of the source fit,
                // so the function lookup is skipped.
                filter = false;
            }
            if (filter) {
                retVal.addAll(
                        sqlManager.getByFilter(finalPredicate, text)
                                .map(l -> weight(createCompletionFromSQLObject(l,
                                        s.length() == 0 && sqlManager.needsSchema(l)), l.getName(), text))
                                .collect(Collectors.toList()));
            }
            // Only with some text typed, and never the exact word already entered, to keep the
            // list short.
            if (text.length() > 0) {
                retVal.addAll(wrappies.stream().filter(w -> w.getLowercase().startsWith(text.toLowerCase())
                        && !w.getLowercase().equalsIgnoreCase(text))
                        .map(w -> weight(createCompletionFromString(w.getOriginal()), w.getLowercase(), text))
                        .collect(Collectors.toList()));
            }
        }
        // Everything below reads the parse tree, so without one only the candidates gathered so
        // far are returned.
        if (parseTree == null)
            return retVal;

        // Variables are offered when the text starts with '@' outside table and procedure
        // contexts; table-typed variables are left out because they belong in the table-source
        // list.
        if (text.startsWith("@") && !inFromContext) {
            SQLServerSQLService.getDeclaredVariables(parseTree, caretpos).stream()
                    .filter(f -> f.type != null && f.declareType != DeclareType.TABLE
                            && f.getVariable().toLowerCase().matches(pattY))
                    .map(this::createCompletionFromVariable).forEach(retVal::add);
        }
        // Nearest statement around the caret; its type decides the INSERT and UPDATE special cases
        // below.
        Clause ix = ClauseUtility.findNearestStatement(new CaretPosition(rsta).getIndex(), parseTree);

        // Inside the column list of an INSERT, columns of the target table or table variable are
        // offered.
        if (ix instanceof InsertQuery) {
            InsertQuery insert = (InsertQuery) ix;

            if (insert.getTarget() != null && insert.getInsertListContext() != null) {
                InsertTarget it = insert.getTarget();
                if ((it.getTable() != null || it.getTableVariable() != null)) {
                    String name;
                    if (it.getTable() != null) {
                        name = it.getTable().fullName() != null ? it.getTable().fullName() : it.getTable().getName();
                    } else {
                        name = it.getTableVariable().getTerminal();
                    }
                    // The caret counts as inside the list from its first token up to one past its
                    // last token, or when the list has no stop token or consists of a single
                    // token, which covers a list still being typed.
                    if (insert.getInsertListContext().start.getStartIndex() <= caretpos
                            && (insert.getInsertListContext().stop == null
                                    || insert.getInsertListContext().stop.getStopIndex() + 1 >= caretpos
                                    || insert.getInsertListContext().stop.getStopIndex() == insert.getInsertListContext().start
                                            .getStartIndex())) {

                        // Auto-increment columns are skipped since they cannot be inserted,
                        // columns already listed in the INSERT are skipped, and normalizedIdents
                        // stops the same column from being offered twice when several objects
                        // match the name.
                        List<SQLObject> s = getObjectFromName(name, declareTables);
                        String columnMass = "";
                        String columnx = null;
                        // Index of the last entry present before any column is added; inserting
                        // there places the all-columns entry just ahead of that entry, or at the
                        // front when the list was empty.
                        int idx = retVal.size() - 1;
                        Set<String> normalizedIdents = new HashSet<>();
                        for (SQLObject so : s) {

                            for (ISQLColumn col : so.getColumns()) {
                                if (col.isAutoIncrement())
                                    continue;
                                if (normalizedIdents.contains(col.getName().toLowerCase()))
                                    continue;
                                if ((text.length() == 0 || col.getName().toLowerCase().contains(text.toLowerCase()))
                                        && !insert.getColumnList().stream()
                                                .anyMatch(n -> n.getName() != null && sqlManager.getCurrentContext()
                                                        .getNormalizedIdentifier(n.getName())
                                                        .equalsIgnoreCase(col.getName()))) {
                                    normalizedIdents.add(col.getName().toLowerCase());
                                    retVal.add(createCompletionFromColumn(so, col));
                                    if (columnx == null) {
                                        columnx = sqlManager.getCurrentContext().getQuotedIdentifier(col.getName());
                                    }
                                    if (columnMass.length() > 0)
                                        columnMass = columnMass + ", ";
                                    columnMass = columnMass
                                            + sqlManager.getCurrentContext().getQuotedIdentifier(col.getName());
                                }
                            }
                        }
                        // The combined "col1, col2" entry is added only when more than one column
                        // matched; e.g. target with Id (auto-increment), Name and Age gives
                        // columnMass "Name, Age" in quoted form and columnx "Name", so the
                        // combined entry is added with weight 1 and relevance 2.
                        if (columnMass.length() > 0 && !columnMass.equalsIgnoreCase(columnx)) {
                            IWeightedCompletion createCompletionFromColumn = createCompletionFromColumn(columnMass);
                            createCompletionFromColumn.setWeight(1);
                            createCompletionFromColumn.setRelevance(2);
                            retVal.add(idx >= 0 ? idx : 0, createCompletionFromColumn);
                        }
                    }
                }

            }
        }
        // Holder describing the SELECT around the caret; without one there are no sources to
        // suggest.
        SelectColumnsHolder cols = sc.getHolderAtPosition(parseTree, caretpos);
        if (cols == null)
            return retVal;

        // Narrows to the source holder the caret is in, then collects the holders whose columns
        // are visible from there; if none are found, every source of the outer select is used.
        Tuple<SelectColumnsHolder, HolderState> tp = getHolderAtCaret(cols, caretpos);
        SelectColumnsHolder cols2 = tp.first();
        List<SelectColumnsHolder> froms = new ArrayList<>();

        getColumnsX(cols2, froms, tp.second());

        if (froms.size() == 0) {
            froms = cols.getFroms();
        }

        // In table-source and procedure contexts only CTE names from the visible sources are
        // added, filtered by prefix, and the method returns.
        if (inFromContext) {

            List<BasicSQLCompletion> collect = froms.stream().filter(SelectColumnsHolder::isCTE)
                    .map(m -> Tuple.of(m, aliasOrName(m)))
                    .filter(q -> q != null && q.second() != null && (text.length() == 0
                            || q.second().toLowerCase().startsWith(text.toLowerCase())))
                    .map(q -> new BasicSQLCompletion(this, q.second(), CTE_ICON,
                            q.first().getFullName() != null && !q.first().getFullName().equalsIgnoreCase(q.second())
                                    ? " (" + q.first().getFullName() + ")"
                                    : null,
                            "", 3))
                    .collect(Collectors.toList());
            retVal.addAll(collect);
            return retVal;
        }

        // Walks outward from the caret through enclosing select statements while each one sits
        // inside a predicate or expression, as with a subquery in WHERE, or on the first step
        // after a comma in a select list. Each enclosing query gets a fresh holder that receives
        // the previous, inner holder as a source, and its visible sources are appended to froms;
        // the last holder built is attached to cols2 when the walk stops.
        if (tokenAtCursor != null) {
            ParserRuleContext zz = tokenAtCursor.first();

            SelectColumnsHolder prev = null;
            boolean firstrun = true;

            while (true) {
                logDebug("Looping holders {}", zz);
                // Climbs to the nearest select_statement at or above zz; moving to its parent at
                // the end of the loop makes the next pass find the next outer one.
                zz = ClauseUtility.getRulePartOfRule(zz, TSqlParser.RULE_select_statement);

                if (zz != null
                        && (ClauseUtility.isRulePartOfRule(zz, TSqlParser.RULE_predicate, TSqlParser.RULE_expression)
                                || (firstrun && inCommaList))) {

                    Optional<SelectColumnsHolder> holderInner = sc
                            .createHolder((SelectQuery) new SelectStatementVisitor().visit(zz));
                    if (holderInner.isPresent()) {
                        SelectColumnsHolder h = holderInner.get();

                        if (prev != null)
                            h.addFrom(prev);
                        prev = h;
                        Tuple<SelectColumnsHolder, HolderState> ss = getHolderAtCaret(h, caretpos);

                        List<SelectColumnsHolder> fromsInner = new ArrayList<>();
                        getColumnsX(ss.first(), fromsInner, tp.second());

                        froms.addAll(fromsInner);
                    }
                    zz = zz.getParent();
                    firstrun = false;

                } else {
                    if (prev != null)
                        cols2.addFrom(prev);
                    break;
                }
            }

        }
        // Splits the current text into a qualifier and the started column name: "o." gives
        // qualifier "o" and nothing started, "dbo.o.Na" gives qualifier "o" and started "Na", a
        // previous token "o." gives qualifier "o", and a bare word like "Na" sets matchcols with
        // the word held in aliasOrTableName.
        String aliasOrTableName = "";
        String startedText = "";
        boolean matchcols = false;

        if (curr != null && curr.getText().endsWith(".")) {
            // String.split drops trailing empty strings, so "o." yields ["o"] while "." alone
            // yields an empty array and an empty qualifier.
            String[] parts = curr.getText().split("\\.");
            if (parts.length > 0) {
                aliasOrTableName = parts[parts.length - 1].trim();
            } else {
                aliasOrTableName = "";
            }
        } else if (curr != null && curr.getText().contains(".")) {
            String[] parts = curr.getText().split("\\.");
            // A text that contains a dot without ending in one splits into at least two parts, so
            // the second-to-last part is the qualifier.
            aliasOrTableName = parts[parts.length - 2].trim();
            startedText = parts[parts.length - 1].trim();
        } else if (t != null && t.getText().endsWith(".")) {
            String[] parts = t.getText().split("\\.");
            if (parts.length > 0) {
                aliasOrTableName = parts[parts.length - 1].trim();
            } else {
                aliasOrTableName = "";
            }
        } else if (text.length() > 0) {
            matchcols = true;
            aliasOrTableName = text;
        }

        // On the left side of an UPDATE SET assignment only columns of the update target fit;
        // aliases and other sources are not offered.
        boolean updateLeftValue = false;
        if (ix instanceof UpdateQuery && tokenAtCursor != null) {
            UpdateQuery update = (UpdateQuery) ix;
            if (ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_set_element_left_side)) {
                updateLeftValue = true;
                String ff = null;
                if (update.getUpdateTarget() != null) {
                    SQLName ss = update.getUpdateTarget().getTable();
                    if (ss != null) {
                        ff = ss.fullName();
                    } else {
                        // The update target is a table variable when no table name is present.
                        ff = update.getUpdateTarget().getTableVariable().getTerminal();
                    }
                }
                if (ff == null) {
                    // An empty qualifier makes addCompletionsFromAliasAndTable offer columns of
                    // every named source.
                    ff = "";
                }
                addCompletionsFromAliasAndTable(retVal, declareTables, froms, text, ff);

            }
        }

        // Whether the caret lies in the select list, WHERE or HAVING range of the outer holder,
        // using the offsets stored on it.
        boolean caretInSelectList = cols.getSelectListFrom() <= caretpos && cols.getSelectListTo() >= caretpos;
        boolean caretInWhereList = cols.getWhereListFrom() <= caretpos && cols.getWhereListTo() >= caretpos;
        boolean caretInHavingList = cols.getHavingListFrom() <= caretpos && cols.getHavingListTo() >= caretpos;
        // Rule-based flags are trusted only when no reparse is pending, since the tree is
        // otherwise stale.
        boolean inExpression2 = tokenAtCursor != null && !needReScan
                && ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_expression);
        boolean where2 = tokenAtCursor != null && !needReScan
                && ClauseUtility.isRulePartOfRule(tokenAtCursor.first(), TSqlParser.RULE_search_condition);

        logDebug("matchcols: {}, update: {}, caretInSelectList: {}, caretInWhereList: {}, caretInHavingList: {}, inExpression2: {}, where 2: {}\r\n"
                + ",inCommaList: {}", matchcols, updateLeftValue, caretInSelectList, caretInWhereList, caretInHavingList,
                inExpression2, where2, inCommaList);

        // Three paths: a bare word typed matches aliases and columns by prefix or pattern; nothing
        // qualified lists aliases or, after certain tokens, all columns; a qualifier lists the
        // columns of the matching source.
        if (!updateLeftValue) {
            if (matchcols) {

                boolean inExpression = !needReScan && tokenAtCursor != null
                        && CompletionUtils.isInExpression(tokenAtCursor.first(), TSqlParser.RULE_expression);
                // Columns are matched only in select, WHERE or HAVING ranges, or inside an
                // expression, including one past the end of the holder's context.
                if (caretInSelectList || caretInWhereList || caretInHavingList
                        || ((caretpos >= CompletionUtils.getContextEndIndex(cols.getContext(), Integer.MAX_VALUE))
                                && inExpression)
                        || inExpression2) {

                    LOGGER.debug("Matching alias or column");
                    String aliasOrTableOrColumn = aliasOrTableName;
                    // Sources whose alias or name starts with the typed word; sources without an
                    // alias but with a name lose 2 relevance so aliased ones rank first.
                    retVal.addAll(froms.stream().filter(Objects::nonNull).map(m -> Tuple.of(m, aliasOrName(m)))
                            .filter(q -> q != null && q.second() != null
                                    && q.second().toLowerCase().startsWith(aliasOrTableOrColumn.toLowerCase()))
                            .map(q -> relevance(
                                    new BasicSQLCompletion(this,
                                            aliasOrTableOrColumn.length() > 0 ? q.second()
                                                    : ((q.first().getAlias() != null && q.first().getAlias().length() > 0)
                                                            ? q.first().getAlias() + "." + q.second()
                                                            : q.second()),
                                            null,
                                            q.first().getFullName() != null
                                                    && !q.first().getFullName().equalsIgnoreCase(q.second())
                                                            ? " (" + q.first().getFullName() + ")"
                                                            : null,
                                            "", 3),
                                    q.first()))
                            .collect(Collectors.toList()));
                    // Columns of catalog or declared objects behind named sources;
                    // single-character names are skipped while filtering, primary-key columns get
                    // the key icon, and every name is recorded so the derived-column pass below
                    // does not repeat it.
                    List<SQLObject> objs = new ArrayList<>();
                    froms.stream().filter(a -> a.getFullName() != null)
                            .forEach(a -> objs.addAll(getObjectFromName(a.getFullName(), declareTables)));
                    Set<String> colsCompleted = new HashSet<>();
                    String patt = FilterHelper.getRegexFromString2(aliasOrTableName);
                    for (SQLObject obj : objs) {

                        for (ISQLColumn sub : obj.getColumns()) {
                            if (aliasOrTableName.length() != 0 && (sub.getName().length() <= 1 || !sub.getName().matches(patt)))
                                continue;

                            IWeightedCompletion cc = createCompletionFromColumn(obj, sub);
                            if (aliasOrTableName.length() > 0) {
                                weight(cc, sub.getName(), aliasOrTableName);
                            }
                            if (isColumnPartOfPK(obj, sub)) {
                                ((BasicCompletion) cc).setIcon(CompletionUtils.KEY_ICON);
                            }
                            retVal.add(cc);
                            colsCompleted.add(sub.getName().toLowerCase());

                        }
                    }
                    // Columns derived from the holders themselves, such as subquery or CTE
                    // outputs, normalized, prefix-filtered excluding an exact match and
                    // one-character names, and de-duplicated.
                    retVal.addAll(froms.stream().map(from -> getColumns(from, declareTables)).flatMap(List::stream)
                            .map(sqlManager.getCurrentContext()::getNormalizedIdentifier)
                            .filter(col -> aliasOrTableOrColumn.length() == 0
                                    || (col.toLowerCase().startsWith(aliasOrTableOrColumn.toLowerCase())
                                            && col.length() > 1)
                                            && !aliasOrTableOrColumn.equalsIgnoreCase(col))
                            .filter(col -> !colsCompleted.contains(col.toLowerCase()))
                            .distinct().map(this::createCompletionFromColumn).collect(Collectors.toList()));
                }
            } else if (aliasOrTableName.length() == 0) {
                // Nothing qualified and not right after a comma in the select list: every source
                // alias or name is offered.
                if (!inCommaList
                        && (caretInSelectList || caretInWhereList || caretInHavingList
                                || (inExpression2))) {

                    LOGGER.debug("suggest alias");
                    retVal.addAll(froms.stream().filter(m -> aliasOrName(m) != null)
                            .map(m -> Tuple.of(m, aliasOrName(m)))
                            .map(q -> new BasicSQLCompletion(this, q.second(), null,
                                    q.first().getFullName() != null
                                            && !q.first().getFullName().equalsIgnoreCase(q.second())
                                                    ? " (" + q.first().getFullName() + ")"
                                                    : null,
                                    "", 3))
                            .collect(Collectors.toList()));
                } else {
                    LOGGER.debug("No aliases");
                    // After an identifier, comma, operator or keyword every source is offered
                    // together with all its columns, each column tied to its source's alias.
                    if (t != null && t.getToken().in(new TokenType[] { TokenType.BRACES_IDENTIFIER,
                            TokenType.DOUBLE_QUOTE_IDENTIFIER, TokenType.COMMA, TokenType.OPERATOR, TokenType.KEYWORD })) {
                        LOGGER.debug("No aliases #2");
                        retVal.addAll(froms.stream().map(m -> Tuple.of(m, aliasOrName(m)))
                                .filter(q -> q != null && q.second() != null)
                                .map(q -> new BasicSQLCompletion(this, q.second(), null,
                                        q.first().getFullName() != null
                                                && !q.first().getFullName().equalsIgnoreCase(q.second())
                                                        ? " (" + q.first().getFullName() + ")"
                                                        : null,
                                        "", 3))
                                .collect(Collectors.toList()));
                        // startedText is non-empty only for input like ".Na", where the qualifier
                        // part is empty.
                        String patt = FilterHelper.getRegexFromString2(startedText);

                        for (SelectColumnsHolder XX : froms) {
                            for (String sub : getColumns(XX, declareTables)) {
                                String normalizedIdentifier = sqlManager.getCurrentContext()
                                        .getNormalizedIdentifier(sub);
                                if (startedText.length() != 0
                                        && (!normalizedIdentifier.matches(patt) || sub.length() <= 1))
                                    continue;
                                IWeightedCompletion createCompletionFromColumn = createCompletionFromColumn(
                                        sqlManager.getCurrentContext().getQuotedIdentifier(normalizedIdentifier),
                                        XX.getAlias());
                                weight(createCompletionFromColumn, normalizedIdentifier, startedText);
                                retVal.add(createCompletionFromColumn);
                            }
                        }

                    }
                }
            } else {
                LOGGER.debug("Matching table and aliases: {}, froms: {}", aliasOrTableName, froms);
                // A qualifier was typed, so only columns of the source it names are added,
                // filtered by the started column text.
                addCompletionsFromAliasAndTable(retVal, declareTables, froms, startedText, aliasOrTableName);

            }
        }
        return retVal;
    }

    /**
     * Adds columns for qualifier ff: when ff resolves to a named source, or is empty, catalog
     * columns of that object or of every named source are added first; then columns derived from
     * the holder whose alias or name equals ff are added unless already present. A non-empty ff
     * matching no source adds nothing.
     */
    private void addCompletionsFromAliasAndTable(List<Completion> retVal, List<SQLObject> declareTables,
            List<SelectColumnsHolder> froms, String startedText, String ff) {
        Tuple<String, Boolean> tpName = getMatchingNameByAliasOrName(froms, ff);
        String name = tpName.first();
        // name stays empty when no source matched ff, which stops the method for a non-empty
        // qualifier.
        if (name.length() > 0 || ff.length() == 0) {
            logDebug("table alias match:{} from alias: {}", name, ff);
            List<String> colsCompleted = new ArrayList<>();
            // Catalog lookup is possible only when the match came from a real name; a match
            // through the alias alone has nothing to look up, and an empty ff looks up every named
            // source instead.
            if (tpName.second() || ff.length() == 0) {
                List<SQLObject> tableObjects;
                if (tpName.second()) {
                    tableObjects = getObjectFromName(name, declareTables);
                } else {
                    tableObjects = froms.stream().filter(a -> a.getFullName() != null)
                            .map(s -> getObjectFromName(s.getFullName(), declareTables)).flatMap(f -> f.stream())
                            .collect(Collectors.toList());
                }
                String patt = FilterHelper.getRegexFromString2(startedText);
                for (SQLObject obj : tableObjects) {

                    for (ISQLColumn sub : obj.getColumns()) {
                        String normalizedIdentifier = sqlManager.getCurrentContext()
                                .getNormalizedIdentifier(sub.getName());
                        // colsCompleted holds lowercase normalized names, so a column present in
                        // several objects is listed once.
                        if (!colsCompleted.contains(normalizedIdentifier.toLowerCase())
                                && (startedText.length() == 0 || (normalizedIdentifier.matches(patt)
                                        && normalizedIdentifier.length() > 1))) {
                            colsCompleted.add(normalizedIdentifier.toLowerCase());

                            IWeightedCompletion createCompletionFromColumn = createCompletionFromColumn(obj, sub);
                            if (isColumnPartOfPK(obj, sub)) {
                                ((BasicCompletion) createCompletionFromColumn).setIcon(CompletionUtils.KEY_ICON);
                            }
                            weight(createCompletionFromColumn, normalizedIdentifier, startedText);
                            retVal.add(createCompletionFromColumn);
                        }

                    }
                }
            }
            // The source whose alias or name is the same identifier as ff may expose columns that
            // no catalog object has, such as the output of a derived table or CTE.
            Optional<SelectColumnsHolder> XX = froms.stream()
                    .filter(a -> aliasOrName(a) != null && sqlManager.getCurrentContext().isSameIdentifier(aliasOrName(a), ff))
                    .findFirst();
            if (XX.isPresent()) {

                String pattX = FilterHelper.getRegexFromString2(startedText);
                for (String sub : getColumns(XX.get(), declareTables)) {
                    String normalizedIdentifier = sqlManager.getCurrentContext().getNormalizedIdentifier(sub);
                    if ((startedText.length() == 0 || (normalizedIdentifier.length() > 1
                            && normalizedIdentifier.matches(pattX))) && !colsCompleted.contains(sub.toLowerCase())) {
                        IWeightedCompletion createCompletionFromColumn = createCompletionFromColumn(
                                sqlManager.getCurrentContext().getQuotedIdentifier(normalizedIdentifier));
                        weight(createCompletionFromColumn, normalizedIdentifier, startedText);
                        retVal.add(createCompletionFromColumn);
                        colsCompleted.add(normalizedIdentifier.toLowerCase());

                    }

                }
            }
        }
    }

    /**
     * Collects objects declared before the caret, then fills in columns for declared tables that
     * have none yet but carry the SELECT query that defines them. remove() consumes that query, so
     * the derivation happens only once per object; the derived names are added to the object as
     * columns.
     */
    private List<SQLObject> getDeclaredObjects(int caretpos) {
        SQLServerSQLService sc = new SQLServerSQLService();

        List<SQLObject> declareobs = parseTree != null ? SQLServerSQLService
                .getDeclaredObjects(sqlManager.getCurrentContext(), parseTree, caretpos) : new ArrayList<>();
        List<SQLObject> declareTables = parseTree != null ? SQLServerSQLService
                .getDeclaredTables(sqlManager.getServerContext(), sqlManager.getCurrentContext(), parseTree, caretpos)
                : new ArrayList<>();

        for (SQLObject so : declareTables) {
            if (so.getColumns().size() == 0 && so.getCustomProperties() != null) {
                SelectQuery sq = (SelectQuery) so.getCustomProperties().remove("query");
                if (sq != null) {
                    Optional<SelectColumnsHolder> holdon = sc.createHolder(sq);
                    if (holdon.isPresent()) {

                        for (String sub : getColumns(holdon.get(), declareTables)) {
                            SQLSubObject subx = new SQLSubObject(
                                    sqlManager.getCurrentContext().getNormalizedIdentifier(sub), null);
                            so.addColumn(subx);
                        }
                    }
                }
            }
        }

        declareobs.addAll(declareTables);
        return declareobs;
    }

    /**
     * First source whose alias or name equals ff case-insensitively, mapped to (full name, true),
     * (name, true), or (alias, false) when it has neither; ("", false) when none matches.
     */
    private Tuple<String, Boolean> getMatchingNameByAliasOrName(List<SelectColumnsHolder> froms, String ff) {
        return froms.stream().filter(a -> aliasOrName(a) != null && aliasOrName(a).equalsIgnoreCase(ff)).map(e -> {
            if (e.getFullName() != null) {
                return Tuple.of(e.getFullName(), true);
            } else {
                return e.getName() != null ? Tuple.of(e.getName(), true) : Tuple.of(e.getAlias(), false);
            }
        }).filter(Objects::nonNull).findFirst().orElse(Tuple.of("", false));
    }

    /**
     * Ranks a completion in two steps. First, for catalog objects and columns, usage history adds
     * relevance by count and recency. Then the typed filter sets relevance 100 for an exact match,
     * weight 50 for a prefix match or 15 for a substring match, and for filters longer than 5
     * characters the weight is replaced by 100 divided by the name length, e.g. 5 for a
     * 20-character name.
     */
    public IWeightedCompletion weight(IWeightedCompletion completion, String name, String filter) {
        if (completion instanceof ISQLCompletion) {
            SQLObject obj = ((ISQLCompletion) completion).getObject();
            ISQLColumn sub = ((ISQLCompletion) completion).getSubObject();
            ServerDatabase sd = sqlManager.getCurrent();
            if (obj != null) {
                // Usage is counted on the column for column completions and on the object
                // otherwise.
                IUsageObject use = sub != null ? sub : obj;

                use.getUsage().ifPresent(usage -> {
                    int matchingContextUsage = 0;
                    int rel = 0;
                    // Start value earlier than any recorded use; after the loop it holds the
                    // newest use time.
                    LocalDateTime tm = LocalDateTime.of(1900, 1, 1, 1, 1);
                    if (usage.getUsageCount() > 0) {
                        for (Usage u : usage.getUsage()) {
                            if (sd.matches(u.getServerId(), u.getDatabase()))
                                matchingContextUsage++;
                            if (u.getTime().isAfter(tm)) {
                                tm = u.getTime();
                            }
                        }

                        // Uses on the current server and database count most: 9 of them add 3.
                        // Without any, overall count adds the square root of half of it with
                        // integer division, e.g. 7 uses gives 7/2 = 3 and sqrt 3 truncates to 1.
                        if (matchingContextUsage > 0) {
                            rel = rel + ((int) Math.sqrt(matchingContextUsage));
                        } else if (usage.getUsageCount() > 1) {
                            rel = rel + ((int) Math.sqrt(usage.getUsageCount() / 2));
                        }
                        // Newest use within a day adds 5 if under a minute ago, 3 within 10
                        // units, 1 within 60 units, and 0 after that.
                        if (!DateUtils.isOlderThan(tm, 1000L * 60L * 60L * 24L)) {
                            rel = rel + ((!DateUtils.isOlderThan(tm, MINUTE) ? 5
                                    : !DateUtils.isOlderThan(tm, MINUTE * 10) ? 3
                                            : !DateUtils.isOlderThan(tm, MINUTE * 60) ? 1 : 0));
                        } else {
                            // Older uses cap the bonus: after 90 days any positive value collapses
                            // to 1; between 30 and 90 days values above 10 become 3 and other
                            // positive values 1; between 1 and 30 days the value is kept. E.g. 400
                            // matching uses give 20, and a newest use 45 days old makes it 3.
                            if (DateUtils.isOlderThan(tm, 1000L * 60L * 60L * 24L * 90L)) {
                                rel = (rel > 0 ? 1 : 0);
                            } else if (DateUtils.isOlderThan(tm, 1000L * 60L * 60L * 24L * 30L)) {
                                rel = (rel > 10 ? 3 : rel > 0 ? 1 : 0);
                            }
                        }

                        completion.setRelevance(completion.getRelevance() + rel);
                    }
                });

            }
        }
        // With no filter text only the usage bonus applies.
        if (filter.length() == 0)
            return completion;
        String l = name.toLowerCase();
        String f = filter.toLowerCase();

        if (l.equals(f)) {
            completion.setRelevance(100);
        } else if (l.startsWith(filter.toLowerCase())) {
            completion.setWeight(50);
        } else if (l.contains(f)) {
            completion.setWeight(15);
        }
        if (filter.length() > 5) {
            completion.setWeight((int) (100 * (1.0 / name.length())));
        }
        return completion;
    }

    /**
     * Appends to cols the holders whose columns can be referenced from holder h, given h's
     * position relative to the caret. A top-level holder with an empty list contributes all its
     * sources. A holder without a join adds itself, plus its parent's side when that parent is
     * joined by APPLY. Joined holders first recurse into the sources before them. When inside a
     * derived table, the climb continues into the parent and then stops.
     */
    private void getColumnsX(SelectColumnsHolder h, List<SelectColumnsHolder> cols, HolderState triState) {
        if (h == null)
            return;
        // Top level with nothing collected yet: every FROM source is visible.
        if (h.getParent() == null && cols.size() == 0) {
            cols.addAll(h.getFroms());
            return;
        }
        // With the caret inside a derived table, the derived table's own sources are visible.
        if (triState == HolderState.WITHIN && h.getSource() != null && h.getSource().getSource() instanceof DerivedTable) {
            cols.addAll(h.getFroms());
        }
        // A source without a join is visible itself; when its parent is the right side of an
        // APPLY, the outer sources are visible too, which OUTOFAPPLY marks.
        if (h.getJoin() == null) {
            cols.add(h);
            if (h.getParent() != null && h.getParent().getJoin() instanceof Apply) {
                getColumnsX(h.getParent(), cols, HolderState.OUTOFAPPLY);
                return;
            }
        } else {
            // For ordinary joins the sources before this one and the joined source are visible,
            // but not when the caret is inside it, where only its inner sources count.
            if ((h.getJoin() instanceof BaseJoin || h.getJoin() instanceof CrossJoin
                    || h.getJoin() instanceof OldStyleJoin || h.getJoin() instanceof MergeJoin)
                    && h.getParent() != null) {
                if (h.getSource() != null && triState != HolderState.WITHIN) {
                    getColumnsX(h.getPrev(), cols, HolderState.BEFORE);
                    cols.add(h);
                }
            } else if (h.getJoin() instanceof Apply) {
                // APPLY sees the sources before it; the applied source itself is added except when
                // reached from inside it.
                if (h.getParent() != null) {
                    getColumnsX(h.getPrev(), cols, HolderState.BEFORE);
                    if (triState != HolderState.OUTOFAPPLY) {

                        cols.add(h);
                    }
                }
            }
            // Inside a derived table, the climb continues into the parent, as BEFORE for a join
            // and as OUTOFAPPLY for an APPLY, and the method stops here.
            if (triState == HolderState.WITHIN && h.getSource() != null && h.getSource().getSource() instanceof DerivedTable) {
                if (h.getJoin() instanceof BaseJoin) {
                    if (h.getParent() != null) {
                        getColumnsX(h.getParent(), cols, HolderState.BEFORE);
                    }

                } else if (h.getJoin() instanceof Apply) {
                    if (h.getParent() != null) {
                        getColumnsX(h.getParent(), cols, HolderState.OUTOFAPPLY);
                    }

                }
                return;
            } else if (h.getSource() != null && h.getSource().getSource() instanceof DerivedTable) {
                // A derived table outside the caret exposes the parent's sources only when the
                // parent is joined through APPLY.
                if (h.getParent() != null && h.getParent().getJoin() instanceof Apply) {
                    getColumnsX(h.getParent(), cols, HolderState.BEFORE);
                }

                return;
            }

        }

    }

    /**
     * Classifies a holder's text range against the caret: AFTER when it starts at or after the
     * caret, BEFORE_UNKNOWN without a stop token, WITHIN when it ends at or after the caret,
     * BEFORE otherwise, UNKNOWN without a context. Example: range 10-25 gives WITHIN for caret 20,
     * BEFORE for caret 30 and AFTER for caret 10.
     */
    private HolderState isHolderBefore(SelectColumnsHolder h, int caret) {
        if (h.getContext() != null && h.getContext().start != null) {
            if (h.getContext().start.getStartIndex() >= caret) {
                return HolderState.AFTER;
            }
            if (h.getContext().stop == null) {
                return HolderState.BEFORE_UNKNOWN;
            }
            if (h.getContext().stop.getStopIndex() >= caret) {
                return HolderState.WITHIN;
            } else {
                return HolderState.BEFORE;
            }
        } else {
            return HolderState.UNKNOWN;
        }
    }

    private Tuple<SelectColumnsHolder, HolderState> getHolderAtCaret(SelectColumnsHolder h, int caret) {
        return getHolderAtCaret(h, caret, HolderState.UNKNOWN);
    }

    /**
     * Picks the source of h the caret belongs to: the last source that is within or before the
     * caret, ignoring CTEs that lie before it, or h itself if there is none. If the chosen holder
     * is a derived table containing the caret, the search recurses into it so nested subqueries
     * resolve to the innermost one. Returns the holder and its state.
     */
    private Tuple<SelectColumnsHolder, HolderState> getHolderAtCaret(SelectColumnsHolder h, int caret, HolderState lastState) {
        SelectColumnsHolder lastHolderThatWasntAhead = null;
        int holderCount = -1;
        for (int i = 0; i < h.getFroms().size(); i++) {
            SelectColumnsHolder holder = h.getFroms().get(i);
            HolderState state = isHolderBefore(holder, caret);
            switch (state) {
            case UNKNOWN:
                // holderCount counts every source not classified AFTER and not a CTE before the
                // caret, starting from -1 so it ends as the index of the last counted one.
                holderCount++;

                break;
            case WITHIN:
                lastHolderThatWasntAhead = holder;
                lastState = HolderState.WITHIN;
                holderCount++;
                break;
            case AFTER:
                break;
            case BEFORE_UNKNOWN:
                lastState = HolderState.BEFORE_UNKNOWN;
                holderCount++;
                break;
            case BEFORE:
                if (!holder.isCTE()) {
                    lastHolderThatWasntAhead = holder;
                    lastState = HolderState.BEFORE;
                    holderCount++;
                }
                break;
            default:
                break;
            }
        }

        if (lastHolderThatWasntAhead == null) {
            lastHolderThatWasntAhead = h;
        }

        // When every source was counted and the last one has a join whose tree ends before the
        // caret, the caret is past all joins and h is used; in either case the state becomes
        // WITHIN.
        if (lastState == HolderState.BEFORE && holderCount == h.getFroms().size() - 1
                && lastHolderThatWasntAhead.getJoin() != null) {
            ParserRuleContext join = (ParserRuleContext) lastHolderThatWasntAhead.getJoin().getTree();
            if (join != null && join.getStop() != null && join.getStop().getStopIndex() < caret) {
                lastHolderThatWasntAhead = h;
            }
            lastState = HolderState.WITHIN;
        }

        if (lastState == HolderState.WITHIN && lastHolderThatWasntAhead.getSource() != null
                && lastHolderThatWasntAhead.getSource().getSource() instanceof DerivedTable) {
            if (h != lastHolderThatWasntAhead) {
                return getHolderAtCaret(lastHolderThatWasntAhead, caret, lastState);
            }
        }

        return Tuple.of(lastHolderThatWasntAhead, lastState);
    }

    /**
     * Returns the column names a holder exposes. With a select list, each item contributes: "t.*"
     * expands source t, a qualified column keeps the source's spelling when found, "*" expands
     * every source, an alias wins over the expression, and otherwise the column name or expression
     * text is used. Without a select list, a table, table variable or function source is resolved
     * to a same-named CTE of an enclosing holder, or else to catalog and declared objects.
     */
    private List<String> getColumns(SelectColumnsHolder x, List<SQLObject> declareTables) {
        List<String> sc = new ArrayList<>();
        List<SelectColumn> colz = new ArrayList<>();
        List<ColumnFrom> cols = new ArrayList<>();
        SelectColumnsHolder.getColumns(x, cols);
        for (ColumnFrom cf : cols) {
            colz.add(cf.getColumn());
        }
        for (SelectColumn selectColumn : colz) {
            if (selectColumn.getTableNameOrAlias() != null) {
                Optional<SelectColumnsHolder> hh = findHolderFromTableOrAlias(x, selectColumn.getTableNameOrAlias());
                if (selectColumn.isAllStar()) {
                    hh.ifPresent(h -> sc.addAll(getColumns(h, declareTables)));
                } else {
                    hh.ifPresent(h -> {
                        boolean added = false;
                        for (String co : getColumns(h, declareTables)) {
                            // Compares the name of the qualified reference with the columns of the
                            // referenced source, so the source's spelling is kept when they match
                            // case-insensitively.
                            if (co.equalsIgnoreCase(selectColumn.getTableNameOrAlias().getName())) {
                                sc.add(co);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            sc.add(selectColumn.getTableNameOrAlias().getName());
                        }
                    });
                }

            } else if (selectColumn.isAllStar()) {
                for (SelectColumnsHolder xx : x.getFroms()) {
                    sc.addAll(getColumns(xx, declareTables));
                }
            } else if (selectColumn.getColumn() != null) {
                // An explicit alias is the column's visible name, whatever the expression is.
                if (selectColumn.getAlias() != null) {
                    sc.add(selectColumn.getAlias());
                } else {

                    Expression sn = selectColumn.getColumn();
                    if (sn instanceof FullExpression
                            && (((FullExpression) sn).getFullExpression()) instanceof ColumnNameExpression) {
                        ColumnNameExpression xx = (ColumnNameExpression) ((FullExpression) sn).getFullExpression();
                        if (xx != null) {
                            sc.add(xx.getColumnName() != null ? xx.getColumnName().getName() : xx.getValue());
                        }
                    } else if (sn instanceof BaseExpression) {
                        sc.add(((BaseExpression) sn).getValue());
                    }
                }
            }
        }

        // No select list means the holder is a plain source whose columns come from its
        // definition.
        if (colz.size() == 0 && x.getSource() != null) {
            Expression xx = x.getSource().getSource();
            if (xx != null && (xx instanceof Table || xx instanceof TableVariable || xx instanceof FunctionCall)) {
                String fullname = x.getFullName();
                if (fullname != null) {

                    if (xx instanceof Table && !x.isCTE()) {
                        Optional<SelectColumnsHolder> XX = Optional.empty();
                        SelectColumnsHolder xy = x;
                        // Walks up the enclosing holders until one has a CTE of the same name, or
                        // the top is passed; a plain table name may refer to a CTE defined further
                        // out.
                        do {
                            xy = xy.getParent();
                            if (xy == null) {
                                break;
                            }
                            XX = xy.getFroms().stream().filter(SelectColumnsHolder::isCTE).filter(
                                    a -> aliasOrName(a) != null && sqlManager.getCurrentContext().isSameIdentifier(aliasOrName(a), fullname))
                                    .findFirst();

                        } while (!XX.isPresent());
                        if (XX.isPresent()) {
                            return getColumns(XX.get(), declareTables);
                        }
                    }

                    List<SQLObject> obj = getObjectFromName(fullname, declareTables);
                    Set<String> colDistinct = new HashSet<>();
                    for (SQLObject ob : obj) {
                        for (ISQLColumn sox : ob.getColumns()) {
                            // Case-insensitive de-duplication, since several objects, e.g. a
                            // declared table and a catalog table, can share the name.
                            if (colDistinct.add(sox.getName().toUpperCase())) {
                                sc.add(sox.getName());
                            }
                        }
                    }
                }
            }
        }
        return sc;
    }

    private Optional<SelectColumnsHolder> findHolderFromTableOrAlias(SelectColumnsHolder cols, SQLName alias) {
        return findHolderFromTableOrAlias(cols, alias.fullName());
    }

    /**
     * First source whose alias or name is the same identifier as ff under the current context's
     * rules; a null name finds nothing.
     */
    private Optional<SelectColumnsHolder> findHolderFromTableOrAlias(SelectColumnsHolder cols, String ff) {
        if (ff == null) {
            return Optional.empty();
        }
        return cols.getFroms().stream()
                .filter(a -> aliasOrName(a) != null && sqlManager.getCurrentContext().isSameIdentifier(aliasOrName(a), ff))
                .findFirst();
    }

    /**
     * Catalog lookup by name pattern over every table-source type.
     */
    private List<SQLObject> getTableSourceFromPattern(String pattern) {
        return sqlManager.getByNamePattern(pattern, DEFAULT_TABLE_SOURCES);
    }

    /**
     * ALIAS_NAME is set by getObjectFromName when it resolves a synonym, so a non-null result
     * means the object was reached through that synonym name.
     */
    private String getSynonymName(SQLObject so) {
        if (so.getCustomProperties() == null)
            return null;

        return (String) so.getCustomProperties().get("ALIAS_NAME");
    }

    /**
     * Looks up table sources by name in the catalog and among declared objects, using
     * DEFAULT_TABLE_SOURCES when no types are given. Each result carrying a SYNONYM_NAME property
     * is replaced by a new SQLObject built from the first object found under that target name and
     * marked with ALIAS_NAME, so tooltips can show the synonym; if the target is not found the
     * synonym entry stays.
     */
    private List<SQLObject> getObjectFromName(String name, List<SQLObject> declareTables, SQLObjectType... types) {
        if (types.length == 0) {
            types = DEFAULT_TABLE_SOURCES;
        }
        List<SQLObject> ob = getTableSourceFromNameInternal(name, declareTables, types);
        for (int i = 0; i < ob.size(); i++) {
            SQLObject sox = ob.get(i);
            if (sox.getCustomProperties() != null) {
                String alias = (String) sox.getCustomProperties().get("SYNONYM_NAME");
                if (alias != null) {
                    List<SQLObject> lox = getTableSourceFromNameInternal(alias, declareTables, types);
                    if (lox != null && lox.size() > 0) {
                        SQLObject resolved = new SQLObject(lox.get(0), true);
                        if (resolved.getCustomProperties() == null) {
                            resolved.setCustomProperties(new HashMap<>());
                        }
                        resolved.getCustomProperties().put("ALIAS_NAME", sox.getName());
                        ob.set(i, resolved);
                    }
                }
            }
        }
        return ob;
    }

    /**
     * Catalog objects of the given name and types plus every declared object that is the same
     * identifier under the current context.
     */
    private List<SQLObject> getTableSourceFromNameInternal(String name, List<SQLObject> declareTables, SQLObjectType... objectTypes) {
        List<SQLObject> la = sqlManager.getByName(name, objectTypes);
        for (SQLObject declares : declareTables) {
            if (sqlManager.getCurrentContext().isSameIdentifier(name, declares)) {
                la.add(declares);
            }
        }
        return la;
    }

    /**
     * Normalized alias when the source has one, otherwise its name, or null when neither exists;
     * this is how source references in the query are matched.
     */
    private String aliasOrName(SelectColumnsHolder holder) {
        if (holder.getAlias() != null && holder.getAlias().length() > 0) {
            return sqlManager.getCurrentContext().getNormalizedIdentifier(holder.getAlias());
        } else if (holder.getName() != null) {
            return holder.getName();
        }
        return null;
    }

    /**
     * Named sources without an alias lose 2 relevance, so aliases, which are shorter to type and
     * the usual way to qualify, rank higher.
     */
    private IWeightedCompletion relevance(IWeightedCompletion completion, SelectColumnsHolder holder) {
        if (holder.getAlias() == null || holder.getAlias().length() <= 0) {
            if (holder.getName() != null) {
                completion.setRelevance(completion.getRelevance() - 2);
            }
        }
        return completion;
    }

    /**
     * Finds the grammar rule and text at the caret within the nearest statement. When the caret
     * sits on whitespace it steps back one character so the word just typed is found. An id rule
     * is replaced by its parent so the text covers the full qualified name, e.g. "dbo.Cust". A
     * comma in a select list or an unfinished alias yields the parent rule with the token text.
     * While a reparse is pending the last rule seen is used. Returns null without a parse tree or
     * match.
     */
    Tuple<ParserRuleContext, String> getTokenAtCursor(RSyntaxTextArea cp) {
        int pos = cp.getCaretPosition();
        try {
            // At the end of the document getText throws BadLocationException, and the position is
            // kept as it is.
            if (cp.getDocument().getText(pos, 1).matches("\\s")) {
                pos--;
            }
        } catch (BadLocationException e) {
        }
        TokenFinder w = new TokenFinder(pos);
        ParseTreeWalker tv = new ParseTreeWalker();
        if (parseTree == null)
            return null;
        if (needReScan)
            ;
        Clause cx = ClauseUtility.findNearestStatement(pos, parseTree);
        if (cx != null) {
            try {
                // A FinishedWalkingException ends the walk early; the finder's state is then read
                // with the same rules as after a complete walk.
                tv.walk(w, cx.getContext());
            } catch (FinishedWalkingException e) {
                if (w.getRule() != null) {
                    ParserRuleContext rx = w.getRule();
                    String text = w.getNode().getText();
                    if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                        rx = rx.getParent();
                        text = rx.getText();
                    }
                    return Tuple.of(rx, text);
                } else if (w.getLastNode() != null) {
                    if (w.getLastNode().getSymbol().getType() == TSqlLexer.COMMA
                            && w.getLastNode().getParent() instanceof TSqlParser.Select_listContext
                            || (w.getNode() != null && w.getNode().getParent() instanceof TSqlParser.Unfinished_aliasContext)) {
                        System.out.println("End of the line");
                        return Tuple.of((ParserRuleContext) w.getLastNode().getParent(), w.getLastNode().getText());
                    }
                }
                if (w.getLastRule() != null && needReScan) {
                    ParserRuleContext rx = w.getLastRule();
                    String text = w.getLastNode().getText();
                    if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                        rx = rx.getParent();
                        text = rx.getText();
                    }
                    return Tuple.of(rx, text);
                } else {
                    return null;
                }
            } catch (Throwable e) {
                if (w.getRule() != null) {
                    ParserRuleContext rx = w.getRule();
                    String text = w.getNode().getText();
                    if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                        rx = rx.getParent();
                        text = rx.getText();
                    }
                    return Tuple.of(rx, text);
                } else if (w.getLastNode() != null) {
                    if (w.getLastNode().getSymbol().getType() == TSqlLexer.COMMA
                            && w.getLastNode().getParent() instanceof TSqlParser.Select_listContext
                            || (w.getNode() != null && w.getNode().getParent() instanceof TSqlParser.Unfinished_aliasContext)) {
                        System.out.println("End of the line");
                        return Tuple.of((ParserRuleContext) w.getLastNode().getParent(), w.getLastNode().getText());
                    }
                }
                if (w.getLastRule() != null && needReScan) {
                    ParserRuleContext rx = w.getLastRule();
                    String text = w.getLastNode().getText();
                    if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                        rx = rx.getParent();
                        text = rx.getText();
                    }
                    return Tuple.of(rx, text);
                } else {
                    throw e;
                }
            }
            if (w.getRule() != null) {
                ParserRuleContext rx = w.getRule();
                String text = w.getNode().getText();
                if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                    rx = rx.getParent();
                    text = rx.getText();
                }
                return Tuple.of(rx, text);
            } else if (w.getLastNode() != null) {
                if (w.getLastNode().getSymbol().getType() == TSqlLexer.COMMA
                        && w.getLastNode().getParent() instanceof TSqlParser.Select_listContext
                        || (w.getNode() != null && w.getNode().getParent() instanceof TSqlParser.Unfinished_aliasContext)) {
                    System.out.println("End of the line");
                    return Tuple.of((ParserRuleContext) w.getLastNode().getParent(), w.getLastNode().getText());
                }
            }
            if (w.getLastRule() != null && needReScan) {
                ParserRuleContext rx = w.getLastRule();
                String text = w.getLastNode().getText();
                if (rx.getRuleIndex() == TSqlParser.RULE_id) {
                    rx = rx.getParent();
                    text = rx.getText();
                }
                return Tuple.of(rx, text);
            }
        }
        return null;
    }

    @Override
    protected boolean isValidChar(char ch) {
        return super.isValidChar(ch) || ch == '@' || ch == '#';
    }

    @Override
    public List<ISQLToken> getTokensOnLine(int line) {
        ArrayList<ISQLToken> tokens2 = new ArrayList<>(TSQLLexer.parse(textArea.getText()));
        Tuple<Integer, Integer> tokenTuple = generateTokenMap(tokens2, line).get(line);
        if (tokenTuple == null)
            throw new IllegalArgumentException(String.format("Line %d outside of tokenmap", line));

        List<ISQLToken> tokes = new ArrayList<>();
        tokes.addAll(tokens2.subList(tokenTuple.first(), tokenTuple.second() + 1));
        return tokes;
    }

    public SQLFile getParseTree() {
        if (needReScan) {
            // We wait max .200 sec for a parse to finish
            for (int i = 0; i < 4; i++) {
                ThreadUtils.sleep(50);
                if (!needReScan)
                    break;
            }

        }
        // May still be the previous tree when the pending parse takes longer than the wait.
        return parseTree;
    }

    /**
     * Reparses the document on each change and on the initial call from the constructor,
     * publishing the tree to parseTree and clearing needReScan when it arrives.
     */
    private class TokenReScanner extends ADocumentAdapter {

        protected void setValueFromDocument(DocumentEvent e) {
            // Set before parsing so readers ignore the old tree until the new one is stored.
            needReScan = true;
            IParseResult rs = parser.parse((RSyntaxTextArea) textArea);
            ThrowingConsumer<ClauseHolder> futureTree = t -> {

                parseTree = (SQLFile) t;
                needReScan = false;
            };
            // The same consumer is handed to getParseTree and applied to any tree returned right
            // away, so both routes store the tree and clear the flag.
            Optional<ClauseHolder> x = rs.getParseTree(futureTree);
            x.ifPresent(futureTree);
        }
    }

    @Override
    public String getToolTipText(RTextArea textArea, MouseEvent e) {

        if (needReScan)
            return null;

        int pos = textArea.viewToModel(e.getPoint());
        if (parseTree == null || parseTree.getContext() == null)
            return null;

        Clause cx = ClauseUtility.findNearestStatement(pos, parseTree);
        if (cx == null || cx.getContext() == null)
            return null;
        TokenFinder w = CompletionUtils.getTokenAtPosition(cx.getContext(), pos);

        if (w != null && w.getRule() != null) {
            int paramNumber = -1;
            String paramName = null;

            String text = w.getNode().getText();
            ParserRuleContext rx = w.getRule();

            if (cx instanceof Execute && CompletionUtils.isInExpression(rx, TSqlParser.RULE_execute_statement_arg)) {
                Execute exec = (Execute) cx;

                Expression name = exec.getProcName();
                if (name instanceof SQLName) {
                    ParseTree pt = ((SQLName) name).getTokenSource();

                    if (pt instanceof ParserRuleContext) {

                        // Clearing w keeps the id and keyword lifting below from replacing the
                        // procedure name chosen here.
                        w = null;
                        rx = (ParserRuleContext) pt;
                        text = rx.getText();
                        // Parameter under the mouse, by name when the argument is named, otherwise
                        // by position.
                        Tuple<String, Integer> paramNumberString = SQLServerSQLService.getParameterNumberForExec(exec.getParams(), pos);
                        paramName = paramNumberString.first();
                        paramNumber = paramNumberString.second();

                    }
                }
            }
            // Constants, data types and NULL/NOT NULL markers get no tooltip.
            if (ListUtils.in(rx.getRuleIndex(), new Integer[] { TSqlParser.RULE_constant, TSqlParser.RULE_data_type, TSqlParser.RULE_null_notnull }))
                return null;

            if (w != null) {
                // A keyword used as an identifier, or an id, is lifted to the enclosing name rule
                // so the whole qualified name is looked up.
                if (w.getRule().getRuleIndex() == TSqlParser.RULE_keyword && w.getRule().getParent() != null
                        && w.getRule().getParent().getRuleIndex() == TSqlParser.RULE_id) {
                    rx = w.getRule().getParent().getParent();
                    text = rx.getText();
                } else if (w.getRule().getRuleIndex() == TSqlParser.RULE_id) {
                    rx = w.getRule().getParent();
                    text = rx.getText();
                }
            }
            // Rules that name a table, view, function or procedure are looked up among catalog and
            // declared objects.
            if (ListUtils.in(rx.getRuleIndex(), new Integer[] { TSqlParser.RULE_func_proc_name_schema, TSqlParser.RULE_func_proc_name_server_database_schema, TSqlParser.RULE_simple_name, TSqlParser.RULE_full_table_name, TSqlParser.RULE_table_name, TSqlParser.RULE_table_name_with_hint, TSqlParser.RULE_full_table_name_source, TSqlParser.RULE_func_proc_name_database_schema, TSqlParser.RULE_ddl_object, TSqlParser.RULE_scalar_function_name })) {
                List<SQLObject> v = getObjectFromName(text, getDeclaredObjects(pos), SQLObjectType.TABLE,
                        SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.STORED_PROCEDURE,
                        SQLObjectType.TABLE_FUNCTION, SQLObjectType.VIEW);

                if (v.size() > 0) {

                    return getToolTipForSQLObjects(v, paramName, paramNumber);
                }
            } else if (text != null && text.startsWith("@")) {
                String text2 = text;
                Optional<DeclareBlock> block = SQLServerSQLService.getDeclaredVariables(parseTree, pos).stream()
                        .filter(f -> f.type != null && f.getVariable().toLowerCase().matches(text2.toLowerCase())).findFirst();
                if (block.isPresent()) {
                    DeclareBlock db = block.get();
                    // Declared variables and procedure parameters are labelled differently, with
                    // their type and any default value.
                    return "<html>" + (db instanceof ParameterBlock ? "Parameter" : "Variable") + ": " + "<b>" + db.getVariable()
                            + "</b> " + db.type.toUpperCase()
                            + (db.getDefaultValue() != null ? " DEFAULT " + db.getDefaultValue() : "");
                }
                // An '@' name that is not a declared variable is looked up in the catalog only, so
                // declared objects are left out.
                List<SQLObject> v = getObjectFromName(text2, Collections.EMPTY_LIST, SQLObjectType.TABLE,
                        SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.STORED_PROCEDURE,
                        SQLObjectType.TABLE_FUNCTION, SQLObjectType.VIEW);

                if (v.size() > 0) {

                    return getToolTipForSQLObjects(v, paramName, paramNumber);
                }
            }
            // Fallback shows the grammar rule name followed by the token text.
            return TSqlParser.ruleNames[rx.getRuleIndex()] + ": " + text;
        } else {
            return null;
        }

    }

    /**
     * Renders HTML for the first object: a synonym note, the type and full name, parameters three
     * per line with the current one in bold, documentation text and parameter descriptions,
     * columns two per line with computed definition or type and NOT NULL, and the return type.
     */
    private String getToolTipForSQLObjects(List<SQLObject> v, String paramName, int paramNumber) {
        SQLObject so = v.get(0);
        FunctionDocX doc = (FunctionDocX) so.getCustomProperty("doc");
        StringBuilder html = new StringBuilder("<html>");
        String syn = getSynonymName(so);
        if (syn != null) {
            html.append("Synonym <b>").append(syn).append("</b> for: <br><br>");
        }
        html.append(getTypeFromObject(so));
        html.append("&nbsp;<b>").append(so.getFullName()).append("</b>");

        if (so.getParameters().size() > 0) {
            html.append("&nbsp;(<br>&nbsp;&nbsp;&nbsp;");
            for (int i = 0; i < so.getParameters().size(); i++) {
                boolean paramMatch = false;
                ISQLColumn param = so.getParameters().get(i);
                // A line break comes before every third parameter, so parameters 0-2 share a line
                // and parameter 3 starts the next.
                if (i % 3 == 0 && i > 0) {
                    html.append("<br>, &nbsp;");
                } else if (i > 0) {
                    html.append(", &nbsp;");
                }
                // A known parameter name wins over the position; paramNumber -1 highlights
                // nothing.
                if (paramName != null) {
                    if (param.getName().equalsIgnoreCase(paramName)) {
                        paramMatch = true;
                    }
                } else if (i == paramNumber) {
                    paramMatch = true;
                }
                if (paramMatch) {
                    html.append("<b>");
                }
                // Documented argument names are shown instead of the object's own parameter names
                // when documentation covers that position.
                if (doc != null && doc.getArgs().size() > i) {
                    html.append(doc.getArgs().get(i).getName());
                } else {
                    html.append(param.getName());
                }

                if (paramMatch) {
                    html.append("</b>");
                }
                html.append("&nbsp;").append(param.getType());
                String def = param.getDefault();
                if (def != null) {
                    html.append("&nbsp;=&nbsp;").append(def);
                }
                if (param.isOutput()) {
                    html.append(" OUTPUT");
                }

            }
            html.append("<br>)");
        }
        if (doc != null) {
            html.append("<br><br>").append(doc.getDescription());
            for (int i = 0; i < doc.getArgs().size(); i++) {
                if (i == 0) {
                    html.append("<h3>Parameters</h3>");
                }
                FunctionArgs functionArgs = doc.getArgs().get(i);
                html.append("<b>").append(functionArgs.getName()).append("</b>");
                if (StringUtils.isNotEmpty(functionArgs.getDescription())) {
                    html.append("&nbsp;-&nbsp;").append(functionArgs.getDescription().replace("\n", "<br>"));
                }
                html.append("<br>");

            }
        }
        html.append("<br>");
        // The column section appears only when at least one column has a name.
        if (so.getColumns().stream().filter(f -> f.getName() != null).findAny().isPresent()) {

            if (so.ofType(SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.TABLE_FUNCTION)) {
                html.append("Returns table: (<br>").append("&nbsp;&nbsp;&nbsp;");
            } else {
                html.append("Columns: (<br>").append("&nbsp;&nbsp;&nbsp;");
            }

            // x counts only named columns, so separators and line breaks ignore unnamed entries.
            int x = 0;
            html.append("<pre>");
            for (int j = 0; j < so.getColumns().size(); j++) {
                ISQLColumn col = so.getColumns().get(j);
                if (col.getName() != null) {
                    if (x % 2 == 0 && x > 0) {
                        html.append("<br>, &nbsp;");
                    } else if (x > 0) {
                        html.append(", &nbsp;");
                    } else if (x == 0) {
                        html.append("  &nbsp;");
                    }

                    x++;
                    html.append(col.getName());
                    if (col.getComputedDefinition() != null) {
                        html.append(" AS ").append(col.getComputedDefinition());
                    } else if (col.getType() != null) {
                        html.append("&nbsp;").append(col.getQuotedType());

                        if (!col.isNullable()) {
                            html.append(" NOT NULL");
                        }
                    }
                }
            }
            html.append("</pre>");
            html.append("<br>)<br>");
        }
        if (StringUtils.isNotEmpty(so.getReturnType())) {
            html.append("<i>Returns ").append(so.getReturnType()).append("</i>&nbsp;&nbsp;");

        }
        html.append("<br>");
        return html.toString();
    }

    @Override
    public List<IPopupAction> getActionsForIdentifier(String lexeme, TokenFinder f, List<SQLObject> provided) {
        List<SQLObject> declareTables = parseTree != null && f != null ? SQLServerSQLService.getDeclaredTables(sqlManager.getServerContext(),
                sqlManager.getCurrentContext(), parseTree, f.getPosition()) : new ArrayList<>();
        declareTables.addAll(provided);
        List<IPopupAction> popups = popupHandler.getActionsForIdentifier(lexeme, f, declareTables);
        if (f != null && f.getRule() != null && f.getNode().getSymbol().getType() == TSqlLexer.LOCAL_ID) {
            popups.add(new PopupAction("Go to declaration", () -> {
                AdvanceEditorCommands.GotoDeclarationAction.gotoDeclaration(parseTree, f, textArea);
            }));
            popups.add(new PopupAction("Previous occ", () -> {
                PreviousOccurancesAction.getPreviousOccurance(parseTree, f, textArea, f.getNode().getText());
            }));
            popups.add(new PopupAction("Next occurance", () -> {
                NextOccurancesAction.getNextOccurance(parseTree, f, textArea, f.getNode().getText());
            }));
        }

        return popups;
    }

    @Override
    public void close() throws IOException {
        ((RTextArea) textArea).setToolTipSupplier(null);
        textArea.getDocument().removeDocumentListener(tokenReScanner);
        textArea = null;
        parseTree = null;
        contextHash.clear();
    }

    public SQLManager getSqlManager() {
        return sqlManager;
    }

    @Override
    public void completionPerformed(BasicSQLCompletion c, DatabaseContext context) {

    }

    @Override
    public void completionPerformed(SQLObject c, Optional<IUsageObject> sub, DatabaseContext context) {
        SQLObjectUsage usage = SQLObjectUsage.createFromObject(sub.isPresent() ? sub.get() : c, context);
        if (usage != null) {
            sqlManager.addUsage(c, sub);
        }
    }
}
