/*
 * Runs a background T-SQL parse for each registered RSyntaxTextArea and hands out the resulting
 * clause tree, code folds and error list. An edit marks the area's trigger pending, cancels any
 * waiting task and schedules a parse on a shared pool after a delay that depends on document
 * length. The first pass lexes, parses and walks the text for syntax messages, then a second pass
 * checks clauses against the loaded metadata of the current database, and folds are built last.
 * Callers asking while a parse is pending get an empty Optional and their consumer is stored, to
 * be called when the parse ends. A database change reruns only the second pass and then asks the
 * text area to reparse.
 */
package com.torvirix.filerunner.sql.edit;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.completion.ADBCompletionProvider;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.core.TaskTrigger;
import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.sqlserver.ColumnFrom;
import com.torvirix.filerunner.sql.sqlserver.SQLServerParserWalkerListener;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.sqlserver.parser.SQLRuleVisitor;
import com.torvirix.filerunner.sql.transform.Batch;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.ClauseHolder;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.Declare;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.FullExpression;
import com.torvirix.filerunner.view.changedb.ChangeDatabaseListener;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.sql.antler.CaseChangingCharStreamUpper;
import com.siggemannen.sql.antler.ErrorBlockElementsUnfinishedStrategy;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ParserEditor implements IEditor {
    /**
     * Static, so every instance shares it; holds one EditorState per registered text area, created
     * in register and removed in unregister.
     */
    private static final Map<RSyntaxTextArea, EditorState> STATE = new ConcurrentHashMap<>();
    /**
     * Each EditorState keeps at most one future on this pool and cancels it before scheduling
     * another.
     */
    private final ScheduledExecutorService SCHEDULED_THREAD_POOL = Executors.newScheduledThreadPool(3);
    private static final Logger LOGGER = LoggerFactory.getLogger(ParserEditor.class);
    /**
     * While true, getTime returns 2000 ms whatever the document length.
     */
    private boolean onInit = true;
    private final IRunningState reporter;
    private final SQLManager manager;

    @Inject
    public ParserEditor(IRunningState reporter, SQLManager manager) {
        this.reporter = reporter;
        this.manager = manager;
    }

    @Override
    public synchronized void register(RSyntaxTextArea textArea, TabContent tabContent) {
        EditorState area = STATE.get(textArea);
        if (area == null) {
            EditorState editorState = new EditorState(textArea, tabContent);
            STATE.put(textArea, editorState);
            textArea.getDocument().addDocumentListener(editorState);
        }
        else {
            if (area.tabContent == null) {
                area.tabContent = tabContent;
            }
        }
    }

    @Override
    public void unregister(RSyntaxTextArea textArea) {
        // Removing the entry first means a later parse call builds a fresh state; both the
        // document listener and the database listener are detached.
        EditorState s = STATE.remove(textArea);
        if (s != null) {
            textArea.getDocument().removeDocumentListener(s);
            manager.removeChangeDatabaseListener(s);
        }
    }

    @Override
    public IParseResult parse(RSyntaxTextArea textArea) {
        EditorState s = STATE.get(textArea);
        if (s != null) {
            return s.result;
        }
        else {
            register(textArea, null);
        }
        return STATE.get(textArea).result;
    }

    /**
     * Runs both passes at once on the calling thread, in addition to any scheduled run;
     * EditorState.parse is synchronized, so the two never interleave. The returned object is the
     * one the parse fills in, so it already holds the new values.
     */
    public IParseResult parseNow(RSyntaxTextArea area) {
        IParseResult result = parse(area);
        EditorState s = STATE.get(area);
        s.parse();
        return result;
    }

    @Override
    public void setOnInit(boolean onInit) {
        this.onInit = onInit;
    }

    /**
     * Per-area state that receives document edits through setValueFromDocument and database
     * changes through newDatabase. Owns the reusable lexer and parser, the shared result and the
     * pending future.
     */
    private class EditorState extends ADocumentAdapter implements ChangeDatabaseListener {
        /**
         * Makes the zero-parser message in scheduleReparse log only once per state.
         */
        private boolean called = false;
        RSyntaxTextArea area;
        InternalParseResult result;
        TSqlLexer lt;
        TSqlParser tp;
        private SQLServerParserWalkerListener listener;
        /**
         * The single waiting or running task; cancel(true) interrupts it, and both parse and the
         * second-pass walk check the interrupt flag.
         */
        private ScheduledFuture<?> future = null;
        private TabContent tabContent;
        /**
         * Shared with result: setTriggered on each edit, process when a parse starts, reset when
         * it ends or is interrupted. The result's getters return values only while isProcessed is
         * true and otherwise store the consumer.
         */
        private final TaskTrigger trigger = new TaskTrigger();
        /**
         * Passed to the database context's isLoaded and to the table listener; every edit cancels
         * it before a new parse is scheduled.
         */
        private volatile CancellableCallback callback = null;
        /**
         * Each second pass starts its error list from a new copy of this, so messages from an
         * earlier database do not pile up.
         */
        private volatile List<ParseError> firstPassErrors = null;
        /**
         * Database id from the last second pass that found loaded metadata; newDatabase compares
         * the current database against it.
         */
        Tuple<Integer, String> lastDatabaseId = null;

        EditorState(RSyntaxTextArea area, TabContent tabContent) {
            this.tabContent = tabContent;
            result = new InternalParseResult(trigger);
            this.area = area;
            initParsers();
            // The trigger is set before the first parse is scheduled, so early getter calls store
            // their consumers instead of reading empty fields.
            this.trigger.setTriggered();
            manager.addChangeDatabaseListener(this);
            reparse(area);
        }

        private void initParsers() {
            // Created without input; parse supplies the character and token streams on each run.
            // Default error listeners are removed so that errors only reach the walker listener.
            lt = new TSqlLexer(null);
            tp = new TSqlParser(null);
            lt.removeErrorListeners();
            tp.removeErrorListeners();
            tp.setTrace(false);
            tp.setProfile(false);
            // SLL prediction is used for speed, skipping ANTLR's full-context LL prediction.
            tp.getInterpreter().setPredictionMode(PredictionMode.SLL);
            tp.setBuildParseTree(true);
            listener = new SQLServerParserWalkerListener();
            lt.addErrorListener(listener);
            tp.addErrorListener(listener);
        }

        private void reparse(RSyntaxTextArea area) {
            scheduleParse();
        }

        private void scheduleParse() {
            // A newer edit interrupts the older task. The lexer and parser are rebuilt because the
            // interrupted run may still hold the old ones, and parse copies these fields into
            // locals when it starts.
            if (future != null) {
                future.cancel(true);
                initParsers();
            }
            // Acts as a debounce: steady typing keeps pushing the parse back by getTime
            // milliseconds.
            future = SCHEDULED_THREAD_POOL.schedule(this::parse, getTime(), TimeUnit.MILLISECONDS);
        }

        /**
         * No lexing happens here unless a full parse is still pending, so the parsers are otherwise
         * kept. Afterwards the text area is asked to reparse so new messages show.
         */
        private void scheduleSecondPass() {
            if (!trigger.isProcessed()) {
                scheduleParse();
                return;
            }
            // Only the future is cancelled; the second pass never touches the lexer or parser, so
            // they are not rebuilt.
            if (future != null) {
                future.cancel(true);
            }
            future = SCHEDULED_THREAD_POOL.schedule(() -> {
                secondPassParse();
                scheduleReparse();
            }, getTime(), TimeUnit.MILLISECONDS);
        }

        /**
         * Delay in ms: 2000 while onInit is set; otherwise 120 up to 5000 characters, 500 above
         * 1,000,000 and 250 between. For example, a 20,000-character script waits 250 ms.
         */
        private int getTime() {
            int length = area.getDocument().getLength();
            if (ParserEditor.this.onInit) {
                return 2000;
            }
            if (length <= 5000) {
                return 120;
            }
            if (length > 1000000) {
                return 500;
            }
            return 250;
        }

        /**
         * Synchronized on the state, so parseNow and a scheduled run never share the lexer and
         * parser at the same time.
         */
        private synchronized void parse() {
            this.trigger.process();
            try {
                TSqlLexer lt2 = this.lt;
                TSqlParser tp2 = this.tp;
                SQLServerParserWalkerListener listener2 = this.listener;
                // The listener keeps errors between runs, so they are cleared first. Listeners are
                // removed and re-added so that exactly this run's listener is attached, even after
                // initParsers replaced it.
                listener2.reset();
                lt2.removeErrorListeners();
                tp2.removeErrorListeners();
                lt2.addErrorListener(listener2);
                tp2.addErrorListener(listener2);
                tp2.setErrorHandler(new ErrorBlockElementsUnfinishedStrategy());
                CharStream s = CharStreams.fromString(area.getText());
                // The lexer sees the text in upper case, so T-SQL keywords match whatever case was
                // typed.
                CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(s);
                lt2.setInputStream(upper);
                CommonTokenStream tokens = new CommonTokenStream(lt2);
                tp2.setTokenStream(tokens);
                // The visitor turns the tsql_file parse tree into the SQLFile clause tree used by
                // every later step.
                SQLFile file = (SQLFile) new SQLRuleVisitor().visit(tp2.tsql_file());
                // When a newer task cancelled this one, the trigger is reset and the run ends
                // before writing anything, so the previous clauses, folds and errors stay in
                // place.
                if (Thread.currentThread().isInterrupted()) {
                    this.trigger.reset();
                    return;
                }
                result.clauses = file;
                // Walking the tree with the same listener adds its tree-based messages to the
                // syntax errors gathered while parsing.
                if (file.getContext() != null) {
                    ParseTreeWalker walker = new ParseTreeWalker();
                    walker.walk(listener2, file.getContext());
                }
                // Assigned before the second pass, which hands a copy of this list to SQLTableListener.
                result.parseResult = listener2.getSqlErrors();
                firstPassErrors = result.parseResult == null ? null : new ArrayList<>(result.parseResult);
                // If there is no server or the metadata is not loaded, the second pass returns
                // early and the result keeps only the first-pass errors.
                secondPassParse();
                // Unlike the earlier check, this one does not reset the trigger; clauses and
                // errors have already been replaced by this run.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                List<Fold> folds = new ArrayList<>();
                int foldCount = getFolds(folds, null, file, tokens, area);
                // Folds are kept only when more than one was found; a single fold or none leaves
                // an empty list.
                if (foldCount > 1) {
                    result.folds = folds;
                }
                else {
                    result.folds = new ArrayList<>();
                }

                ThrowingConsumer<ClauseHolder> futureTree;
                ThrowingConsumer<List<Fold>> futureFold;
                ThrowingConsumer<List<ParseError>> futureResult;
                // The trigger reset and the removal of the consumers share the result's monitor
                // with the getters. A getter therefore either sees the finished state and returns
                // values, or stored its consumer before this block and has it called below.
                synchronized (result) {
                    this.trigger.reset();
                    futureTree = result.futureTree;
                    result.futureTree = null;
                    futureFold = result.futureFold;
                    result.futureFold = null;
                    futureResult = result.futureResult;
                    result.futureResult = null;
                }
                // Consumers run on the parse thread outside the lock; an exception from one ends
                // in the catch below and skips the consumers after it.
                if (futureTree != null) {
                    futureTree.accept(result.clauses);
                }
                if (futureFold != null) {
                    futureFold.accept(result.folds);
                }
                if (futureResult != null) {
                    futureResult.accept(result.parseResult);
                }
            }
            catch (Exception ex) {
                // Any failure, including one thrown by a consumer, is logged together with the
                // document length and is not rethrown.
                LOGGER.error("Error terror" + area.getDocument().getLength(), ex);
            }
        }

        /**
         * Semantic pass over the current clause tree; it needs a server for the current database
         * and clauses from a first pass.
         */
        private void secondPassParse() {
            Tuple<IServerContext, ServerDatabase> ctx = getContext();
            IServerContext server = ctx.first();
            if (server == null || result.clauses == null) {
                return;
            }
            ServerDatabase db = ctx.second();
            DatabaseContext dbX = server.getContextForDatabase(db);
            // Each call makes a new callback; isLoaded receives it, and when invoked it reruns
            // this pass and schedules a reparse.
            callback = new CancellableCallback(() -> {
                secondPassParse();
                scheduleReparse();
            });
            if (dbX == null || !dbX.isLoaded(callback)) {
                return;
            }
            lastDatabaseId = SQLManager.getDatabaseIdFromContext(dbX);
            // A new copy of the first-pass errors; the table listener appends this pass's messages
            // to it.
            result.parseResult = firstPassErrors == null ? null : new ArrayList<>(firstPassErrors);
            SQLService ss = new SQLService(server, dbX);
            ISQLColumnTableListener listener = new SQLTableListener(result.parseResult, callback);
            // Shared by the whole walk, so a select holder reachable from several clauses is
            // checked only once.
            Set<SelectColumnsHolder> holders = new HashSet<>();
            boolean isNonViable = false;
            if (result.parseResult != null) {
                // only the first reported error is inspected
                for (ParseError e : new ArrayList<>(result.parseResult)) {
                    if (e.isNonViableScript()) {
                        isNonViable = true;
                    }
                    break;
                }
            }
            // An effectively final copy so the anonymous class below can read it.
            boolean isNonViable2 = isNonViable;
            ClauseUtility.walk(result.clauses, new ClauseUtility.TriFunction<Clause, Clause, Integer, Boolean>() {
                @Override
                public Boolean apply(Clause a, Clause b, Integer c) {
                    // The flag is left set. Returning false follows a cancel from a
                    // newer scheduled run.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    // Clauses without a start token, and batches, get no checks, but the walk goes
                    // on past them.
                    if (a == null || a.getContext() == null || a.getContext().getStart() == null || (a instanceof Batch)) {
                        return true;
                    }
                    // The clause's character offset selects its select holders and the
                    // declarations visible at that point.
                    int startIndex = a.getContext().getStart().getStartIndex();
                    List<SelectColumnsHolder> h = ss.getHolders(a, startIndex);
                    List<SQLObject> declares = ss.getDeclaredObjectsFromPosition(result.clauses, startIndex, Optional.empty());
                    List<DeclareBlock> variables = SQLServerSQLService.getDeclaredVariables(result.clauses, startIndex);
                    if (a instanceof Declare) {
                        // Every block named in the map gets a message. For example, with @Total
                        // declared earlier and DECLARE @total INT, @n INT, @N INT here, both
                        // @total and the second @N are reported.
                        Map<String, List<DeclareBlock>> dups = getDuplicates(((Declare) a).block, variables);
                        for (String key : dups.keySet()) {
                            List<DeclareBlock> dup = dups.get(key);
                            for (int i = 0; i < dup.size(); i++) {

                                DeclareBlock block = dup.get(i);
                                listener.acceptMessage(block.variableToken, "Variable declared multiple times", false);
                            }
                        }
                    }
                    ParsingContext pxx = new ParsingContext(declares, variables);
                    // The parent of the first holder is treated as the enclosing query; its unions
                    // are checked too, and it is passed on to processClause.
                    SelectColumnsHolder parentHolder = h != null && h.size() > 0 ? h.get(0).getParent() : null;
                    if (h != null) {
                        processHolderList(ss, listener, h, pxx, holders);
                        if (parentHolder != null) {
                            processHolderList(ss, listener, parentHolder.getUnions(), pxx, holders);
                        }
                    }
                    // When the first error marks the script as non-viable, processClause is
                    // skipped, but the holder checks above still run.
                    if (!(a instanceof Batch) && !isNonViable2) {
                        ss.processClause(a, parentHolder, pxx, listener);
                    }
                    return true;
                }
            });
        }

        /**
         * Returns, keyed by upper-cased name, the blocks of the first list whose name already
         * appears among the visible blocks or earlier in the first list. Blocks without a name are
         * ignored, and the comparison ignores case.
         */
        private Map<String, List<DeclareBlock>> getDuplicates(List<DeclareBlock> variables, List<DeclareBlock> blocks) {
            Map<String, List<DeclareBlock>> result = new HashMap<>();
            Map<String, List<DeclareBlock>> existing = new HashMap<>();
            for (DeclareBlock block : blocks) {
                if (block.getVariable() == null) {
                    continue;
                }
                existing
                        .computeIfAbsent(block.getVariable().toUpperCase(), (f) -> new ArrayList<>())
                        .add(block);
            }
            for (DeclareBlock block : variables) {
                String variable = block.getVariable();
                if (variable == null) {
                    continue;
                }
                variable = variable.toUpperCase();
                if (variable != null && existing.containsKey(variable)) {
                    result.computeIfAbsent(variable, (f) -> new ArrayList<>()).add(block);
                }
                existing
                        .computeIfAbsent(variable, (f) -> new ArrayList<>())
                        .add(block);
            }
            return result;
        }

        /**
         * Runs on the Swing event thread; forceReparsing(0) reruns the area's first registered
         * parser so it collects the new messages.
         */
        private void scheduleReparse() {
            SwingUtilities.invokeLater(() -> {
                if (area.getParserCount() != 0) {
                    area.forceReparsing(0);
                }
                else if (!called) {
                    called = true;
                    LOGGER.error("For some reason this was called but parser count was 0");
                }
            });
        }

        /**
         * Recursive check of a holder list. Names are compared in lower case and only within one
         * call, with CTE names and other names kept apart, and an alias takes the place of the
         * name. For example, FROM t a JOIN u a reports "Duplicated correlation name: a". It then
         * descends into each holder's froms and unions, and the shared alreadyProcessed set stops
         * repeated visits.
         */
        private void processHolderList(
                SQLService ss,
                ISQLColumnTableListener listener,
                List<SelectColumnsHolder> holders,
                ParsingContext parsingContext,
                Set<SelectColumnsHolder> alreadyProcessed
        ) {
            Set<String> names = new HashSet<>();
            Set<String> namesCTEs = new HashSet<>();
            for (SelectColumnsHolder hh : holders) {
                // A holder already handled elsewhere is also left out of the name check.
                if (alreadyProcessed.contains(hh)) {
                    continue;
                }
                String fullName = hh.getName();
                String aliasName = hh.getAlias();
                if (aliasName != null) {
                    fullName = aliasName;
                }
                Set<String> toCheck = hh.isCTE() ? namesCTEs : names;
                if (fullName != null) {
                    if (toCheck.contains(fullName.toLowerCase())) {
                        listener.acceptErrorMessage(
                                null,
                                hh.getContext(),
                                "Duplicated " + (hh.isCTE() ? "cte" : "correlation") + " name: " + fullName,
                                false
                        );
                    }
                    else {
                        toCheck.add(fullName.toLowerCase());
                    }
                }
                processHolder(ss, listener, alreadyProcessed, parsingContext, hh);
                List<SelectColumnsHolder> froms = hh.getFroms();
                if (froms != null) {
                    processHolderList(ss, listener, froms, parsingContext, alreadyProcessed);
                }
                processHolderList(ss, listener, hh.getUnions(), parsingContext, alreadyProcessed);
            }
        }

        /**
         * Marks the holder as done and resolves its columns through SQLService, which reports to
         * the listener. Only holders with a parent get the duplicate-column and missing-alias
         * checks; the parent's own columns are resolved at most once.
         */
        private void processHolder(
                SQLService ss,
                ISQLColumnTableListener listener,
                Set<SelectColumnsHolder> holders,
                ParsingContext parsingContext,
                SelectColumnsHolder hh
        ) {
            holders.add(hh);
            List<String> cols = ss.getColumns(hh, parsingContext, Optional.of(listener));
            SelectColumnsHolder parent = hh.getParent();
            if (parent != null) {
                if (!holders.contains(parent)) {
                    holders.add(parent);
                    ss.getColumns(parent, parsingContext, Optional.of(listener));
                }
                Set<ADBCompletionProvider.Wrapee> wrapees = new HashSet<>();
                Set<String> wrapees2 = new HashSet<>();
                for (String s : cols) {
                    if (s == null) {
                        System.out.println("Null col for tabcontent: " + tabContent);
                        System.out.println(((SelectColumn) parent.getCols().get(0)).isAllStar());
                        System.out.println(parent);
                    }
                    // A column counts as a duplicate when its Wrapee is already in the set; at
                    // most 10 names are collected. For example, columns id, x, id give "Duplicate
                    // columns: id".
                    if (!wrapees.add(new ADBCompletionProvider.Wrapee(s)) && wrapees2.size() < 10) {
                        wrapees2.add(s);
                    }
                }
                if (wrapees2.size() > 0) {
                    String s = String.join(",", wrapees2);
                    listener.acceptMessage(hh.getContext().getStart(), "Duplicate columns: " + s, false);
                }
                List<ColumnFrom> rawColumns = new ArrayList<>();
                SelectColumnsHolder.getColumns(hh, rawColumns);
                for (ColumnFrom rawColumn : rawColumns) {
                    // Aliased columns pass. An unaliased column is flagged when it unwraps to
                    // several expressions, or to one expression that is not a plain column name.
                    if (rawColumn.getColumn().getAlias() != null) {
                        continue;
                    }
                    Expression column = rawColumn.getColumn().getColumn();
                    if (column != null && column instanceof FullExpression) {
                        List<Expression> exps = ((FullExpression) column).unwrap();
                        if (exps.size() > 1) {
                            exps.get(0).getStartToken().ifPresent(tok -> listener.acceptMessage(tok, "Expressions without alias", false));
                        }
                        else if (exps.size() > 0) {
                            Expression exp = exps.get(0);
                            if (!(exp instanceof ColumnNameExpression)) {
                                exp.getStartToken().ifPresent(tok -> listener.acceptMessage(tok, "Expression without alias", false));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses the first of the tab's current databases; without a tab, with an empty list or on
         * any exception, it falls back to the manager's current database. The server part can be
         * null, which stops secondPassParse.
         */
        private Tuple<IServerContext, ServerDatabase> getContext() {
            if (tabContent != null) {
                try {
                    SQLScriptState state = reporter.getCurrentState(tabContent);
                    if (state != null) {
                        List<ServerDatabase> currentDatabases = state.getCurrentDatabases();
                        if (currentDatabases.size() > 0) {
                            return Tuple.of(
                                    manager.getContextFromDatabase(currentDatabases.get(0)),
                                    currentDatabases.get(0)
                            );
                        }
                    }
                }
                catch (Exception ignored) {
                }
            }
            return Tuple.of(manager.getContextFromDatabase(manager.getCurrent()), manager.getCurrent());
        }

        private int getFolds(List<Fold> folds, Fold current, Clause clause, CommonTokenStream tokens, RSyntaxTextArea textArea) {
            int foldCount = 0;
            Element el = textArea.getDocument().getDefaultRootElement();
            if (clause != null && clause.getContext().exception == null) {
                Interval sourceInterval = clause.getContext().getSourceInterval();
                try {
                    Token startToken = tokens.get(sourceInterval.a);
                    Token endToken;
                    if (sourceInterval.b == -1) {
                        endToken = tokens.get(tokens.size() - 1);
                    }
                    else {
                        endToken = tokens.get(sourceInterval.b);
                    }
                    if (el.getElementIndex(startToken.getStartIndex()) - el.getElementIndex(endToken.getStopIndex()) < -1) {
                        // Top-level folds go into the list; nested ones become children of
                        // current, and only a ClauseHolder's fold becomes the parent for deeper
                        // folds.
                        if (!(clause instanceof SQLFile)) {
                            if (current == null) {
                                current = new Fold(0, textArea, startToken.getStartIndex());
                                current.setEndOffset(endToken.getStopIndex());
                                folds.add(current);
                            }
                            else {
                                Fold cc = current.createChild(0, startToken.getStartIndex());
                                cc.setEndOffset(endToken.getStopIndex());
                                if (clause instanceof ClauseHolder) {
                                    current = cc;
                                }
                            }
                            foldCount++;
                        }
                        if (clause instanceof ClauseHolder) {
                            for (Clause c : ((ClauseHolder) clause).getClauses()) {
                                foldCount += getFolds(folds, current, c, tokens, textArea);
                            }
                        }
                        else {
                            current = null;
                        }
                    }
                }
                catch (BadLocationException e) {
                    LOGGER.error("Bad location while folding, shouldn't happen", e);
                }
            }
            return foldCount;
        }

        /**
         * Every edit cancels the waiting metadata callback, marks the trigger and reschedules a
         * full parse.
         */
        protected void setValueFromDocument(DocumentEvent e) {
            if (this.callback != null) {
                this.callback.cancel();
            }
            this.trigger.setTriggered();
            reparse(area);
        }

        @Override
        public void newDatabase(List<ServerDatabase> sb, ServerDatabase current) {
            if (sb != null && sb.size() > 0) {
                try {
                    Tuple<IServerContext, ServerDatabase> ctx = getContext();
                    if (ctx != null && ctx.second() != null && lastDatabaseId != null &&
                            !lastDatabaseId.equals(SQLManager.getDatabaseIdFromContext(ctx.second()))) {
                        scheduleSecondPass();
                    }
                }
                catch (Exception ex) {
                    LOGGER.error("Error while doing new db", ex);
                }
            }
        }
    }

    /**
     * Shared by the parse thread and callers; fields are volatile so readers on other threads see
     * the latest values. Only one waiting consumer of each kind is kept: a later request replaces
     * an earlier one, and a null consumer leaves the stored one in place.
     */
    class InternalParseResult implements IParseResult {
        volatile SQLFile clauses;
        volatile List<Fold> folds;
        volatile List<ParseError> parseResult;
        volatile ThrowingConsumer<ClauseHolder> futureTree;
        volatile ThrowingConsumer<List<Fold>> futureFold;
        volatile ThrowingConsumer<List<ParseError>> futureResult;
        private final TaskTrigger trigger;


        public InternalParseResult(TaskTrigger trigger) {
            this.trigger = trigger;
        }

        @Override
        public Optional<ClauseHolder> getParseTree(ThrowingConsumer<ClauseHolder> futureTree) {
            synchronized (this) {
                if (this.trigger.isProcessed()) {
                    return Optional.ofNullable(clauses);
                }
                else {
                    if (futureTree != null) {
                        this.futureTree = futureTree;
                    }
                    return Optional.empty();
                }
            }
        }

        @Override
        public Optional<List<Fold>> getFolds(ThrowingConsumer<List<Fold>> futureFold) {
            synchronized (this) {
                if (this.trigger.isProcessed()) {
                    return Optional.ofNullable(folds);
                }
                else {
                    if (futureFold != null) {
                        this.futureFold = futureFold;
                    }
                    return Optional.empty();
                }
            }
        }

        @Override
        public Optional<List<ParseError>> getParseResult(ThrowingConsumer<List<ParseError>> futureResult) {
            synchronized (this) {
                if (this.trigger.isProcessed()) {
                    return Optional.ofNullable(parseResult);
                }
                else {
                    if (futureResult != null) {
                        this.futureResult = futureResult;
                    }
                    return Optional.empty();
                }
            }
        }
    }
}
