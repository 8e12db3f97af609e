package com.torvirix.filerunner.view.tools;

import com.torvirix.filerunner.completion.domain.SQLObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A SQL tool or snippet, kept in the config (sqlTools). The command may hold the placeholders of
 * ITool.TOOL_MAP. Tools with a type in types are also offered as actions on such objects (Ctrl+1).
 * Two tools are equal when all their values are, which the Merge import relies on.
 */
public class SQLTool implements ITool {
    private String title = "";
    private String command = "";
    private String binding;
    private boolean textmode;
    private boolean showInMenu = true;
    private List<SQLObjectType> types = new ArrayList<>();

    public SQLTool() {
    }

    public SQLTool(SQLTool tool) {
        this.title = tool.title;
        this.command = tool.command;
        this.binding = tool.binding;
        this.textmode = tool.textmode;
        this.showInMenu = tool.showInMenu;
        this.types = new ArrayList<>(tool.types);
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

    /**
     * A KeyStroke text such as "ctrl shift T", or null/empty for none.
     */
    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    /**
     * True when the results are shown as text instead of in grids.
     */
    public boolean isTextmode() {
        return textmode;
    }

    public void setTextmode(boolean textmode) {
        this.textmode = textmode;
    }

    public boolean isShowInMenu() {
        return showInMenu;
    }

    public void setShowInMenu(boolean showInMenu) {
        this.showInMenu = showInMenu;
    }

    public List<SQLObjectType> getTypes() {
        return types;
    }

    public void setTypes(List<SQLObjectType> types) {
        this.types = types;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SQLTool))
            return false;
        SQLTool other = (SQLTool) obj;
        return textmode == other.textmode && showInMenu == other.showInMenu && Objects.equals(title, other.title)
                && Objects.equals(command, other.command) && Objects.equals(binding, other.binding)
                && Objects.equals(types, other.types);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, command, binding, textmode, showInMenu, types);
    }
}
