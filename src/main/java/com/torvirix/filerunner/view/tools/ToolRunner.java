package com.torvirix.filerunner.view.tools;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.ProcessUtils;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.RunnerModel;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.view.Feedback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Runs an external tool in the background with its placeholders filled from the current tab, the
 * same way RunnerPresenter fills them for SQL tools. The program's output (stdout and stderr) is
 * opened in a new tab named after the tool; a program without output opens nothing.
 */
@Singleton
public class ToolRunner {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");
    private static final String WINDOW_CONTENT_FILE = "${windowcontentfile}";

    private final IEditorManager editorManager;
    private final RunnerModel model;
    private final JFrame mainFrame;

    @Inject
    public ToolRunner(IEditorManager editorManager, RunnerModel model, @Named("mainFrame") JFrame mainFrame) {
        this.editorManager = editorManager;
        this.model = model;
        this.mainFrame = mainFrame;
    }

    public void runTool(ExternalTool tool) {
        List<String> command;
        try {
            command = buildCommand(tool);
        } catch (IOException e) {
            new Feedback().showError(mainFrame, "Error running " + tool.getTitle(),
                    "While creating temporary file, an error occured", e);
            return;
        }
        new BackgroundRunner<String>(() -> run(command), output -> {
            if (!output.isEmpty())
                editorManager.newFile(tool.getTitle(), output, SyntaxConstants.SYNTAX_STYLE_NONE);
        }, error -> new Feedback().showError(mainFrame, "Error running " + tool.getTitle(),
                "The program couldn't be run: " + error.getMessage(),
                error instanceof Exception ? (Exception) error : new Exception(error))).execute();
    }

    /**
     * Without multicommand the command is the program and the arguments are split on blanks
     * (quotes group), each filled on its own, so a path with spaces stays one argument. With
     * multicommand both are one line for sh -c (cmd /c on Windows); for sh the values are handed
     * on as positional parameters, so the shell doesn't read them as part of the line.
     */
    private List<String> buildCommand(ExternalTool tool) throws IOException {
        String command = tool.getCommand() == null ? "" : tool.getCommand().trim();
        String arguments = tool.getArguments() == null ? "" : tool.getArguments().trim();
        UnaryOperator<String> filler = placeholderFiller(command.contains(WINDOW_CONTENT_FILE) || arguments.contains(WINDOW_CONTENT_FILE));
        List<String> result = new ArrayList<>();
        if (tool.isMulticommand()) {
            String line = arguments.isEmpty() ? command : command + " " + arguments;
            if (ProcessUtils.isOnWindows()) {
                result.add("cmd.exe");
                result.add("/c");
                result.add(filler.apply(line));
            } else {
                List<String> values = new ArrayList<>();
                result.add("sh");
                result.add("-c");
                result.add(shellLine(line, filler, values));
                // $0 of the line, then its positional parameters
                result.add("sh");
                result.addAll(values);
            }
        } else {
            result.add(filler.apply(command));
            for (String argument : splitArguments(arguments)) {
                result.add(filler.apply(argument));
            }
        }
        return result;
    }

    /**
     * The values of ${fullpath}, ${filename} and ${dirpath} exist only for file tabs; elsewhere
     * those placeholders stay as they are, like unknown ones.
     */
    private UnaryOperator<String> placeholderFiller(boolean needsContentFile) throws IOException {
        TabContent tc = editorManager.currentTab();
        String selected = model.getSelectedScript().getValue();
        String allText = model.getCurrentEditor().getValue().getText();
        Map<String, String> values = new HashMap<>();
        if (tc.isAFile()) {
            Path path = Paths.get(tc.getFileName());
            values.put("fullpath", tc.getFileName());
            values.put("filename", path.getFileName().toString());
            values.put("dirpath", path.getParent().toString());
        }
        values.put("selected", selected.isEmpty() ? model.getCursorToken().getValue() : selected);
        values.put("onlyselected", selected);
        values.put("alltext", allText);
        if (needsContentFile) {
            File tempFile = File.createTempFile("filerunner", "-" + tc.getTitle());
            tempFile.deleteOnExit();
            com.torvirix.fileutils.FileUtils.writeFile(tempFile, tc.getEncoding(), allText);
            values.put("windowcontentfile", tempFile.getAbsolutePath());
        }
        // One pass, so placeholders inside the inserted values are left alone.
        return text -> {
            Matcher m = PLACEHOLDER.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String value = values.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
            }
            m.appendTail(sb);
            return sb.toString();
        };
    }

    /**
     * Replaces each known placeholder of a sh line by the positional parameter that gets its value
     * (added to values), quoted so that it stays one word: "${1}" outside quotes, ${1} inside
     * double quotes, and '"${1}"' inside single quotes. Unknown placeholders stay for the shell.
     */
    private static String shellLine(String line, UnaryOperator<String> filler, List<String> values) {
        Matcher m = PLACEHOLDER.matcher(line);
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        int scanned = 0;
        while (m.find()) {
            for (; scanned < m.start(); scanned++) {
                char c = line.charAt(scanned);
                if (c == '\\' && quote != '\'')
                    scanned++;
                else if (quote == 0 && (c == '"' || c == '\''))
                    quote = c;
                else if (c == quote)
                    quote = 0;
            }
            scanned = m.end();
            String value = filler.apply(m.group());
            String parameter = value;
            if (!value.equals(m.group())) {
                values.add(value);
                parameter = "${" + values.size() + "}";
                if (quote == 0)
                    parameter = "\"" + parameter + "\"";
                else if (quote == '\'')
                    parameter = "'\"" + parameter + "\"'";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(parameter));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Splits on blanks; text in double or single quotes is kept together without its quotes.
     */
    private static List<String> splitArguments(String arguments) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : arguments.toCharArray()) {
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    result.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument)
            result.add(current.toString());
        return result;
    }

    private static String run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
