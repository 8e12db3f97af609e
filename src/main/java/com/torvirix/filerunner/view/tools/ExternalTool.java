package com.torvirix.filerunner.view.tools;

import java.util.Objects;

/**
 * An external program, kept in the config (externalTools) and run by ToolRunner. Command and
 * arguments may hold the placeholders of ITool.TOOL_MAP. With multicommand the command and its
 * arguments are one command line for the system shell, so several commands can be chained.
 * Two tools are equal when all their values are, which the Merge import relies on.
 */
public class ExternalTool implements ITool {
    private String title;
    private String command;
    private String arguments;
    private String binding;
    private boolean multicommand;

    public ExternalTool() {
    }

    public ExternalTool(ExternalTool tool) {
        this.title = tool.title;
        this.command = tool.command;
        this.arguments = tool.arguments;
        this.binding = tool.binding;
        this.multicommand = tool.multicommand;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * A KeyStroke text such as "ctrl shift T", or null/empty for none.
     */
    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public boolean isMulticommand() {
        return multicommand;
    }

    public void setMulticommand(boolean multicommand) {
        this.multicommand = multicommand;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ExternalTool))
            return false;
        ExternalTool other = (ExternalTool) obj;
        return multicommand == other.multicommand && Objects.equals(title, other.title)
                && Objects.equals(command, other.command) && Objects.equals(arguments, other.arguments)
                && Objects.equals(binding, other.binding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, command, arguments, binding, multicommand);
    }
}
