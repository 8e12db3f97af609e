/*
 * Decides whether a project tree item is shown, using four lists of file predicates built once in
 * the constructor by overridable factory methods. Files and directories are judged separately. A
 * match in the positive list accepts the item. If the positive list is non-empty and nothing
 * matched, the item is rejected. Otherwise the item is accepted unless a negative predicate
 * matches. Items without a file are always accepted.
 */
package com.torvirix.filerunner.view.project;

import com.torvirix.filerunner.core.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class DefaultProjectFilter implements IProjectFilter {

    public final List<Function<File, Boolean>> fileFilterPositive;
    public final List<Function<File, Boolean>> dirFilterPositive;
    public final List<Function<File, Boolean>> fileFilterNegative;
    public final List<Function<File, Boolean>> dirFilterNegative;

    /**
     * The factory methods run inside this constructor, so a subclass override executes before that
     * subclass's own field initializers.
     */
    public DefaultProjectFilter() {
        this.fileFilterPositive = createPositiveFileFilter();
        this.dirFilterPositive = createPositiveDirFilter();
        this.fileFilterNegative = createNegativeFileFilter();
        this.dirFilterNegative = createNegativeDirFilter();
    }

    @Override
    public boolean filter(ProjectTreeHandler.Item item) {
        if (item.fileItem != null) {
            File f = item.fileItem;
            // Anything that is not a regular file goes through the directory lists, including a
            // path that no longer exists.
            if (f.isFile()) {
                if (applyFilter(f, fileFilterPositive, false)) {
                    return true;
                }
                // With the default positive list of sql and java, readme.md matches nothing and
                // the list has one entry, so it is rejected and the negative file list is never
                // consulted.
                if (fileFilterPositive.size() > 0) {
                    return false;
                }
                return !applyFilter(f, fileFilterNegative, false);
            } else {
                if (applyFilter(f, dirFilterPositive, false)) {
                    return true;
                }
                if (dirFilterPositive.size() > 0) {
                    return false;
                }
                // With the defaults there is no positive directory list, so ".git" is rejected by
                // the dot-prefix predicate and "src" is accepted.
                return !applyFilter(f, dirFilterNegative, false);
            }
        }
        return true;
    }

    /**
     * Returns true at the first predicate that matches. ifEmpty is returned only for an empty
     * list, and filter passes false, so an empty negative list rejects nothing.
     */
    public boolean applyFilter(File f, List<Function<File, Boolean>> filters, boolean ifEmpty) {
        if (filters.size() == 0) {
            return ifEmpty;
        }
        for (Function<File, Boolean> filter : filters) {
            if (filter.apply(f))
                return true;
        }
        return false;
    }

    /**
     * Override to apply filters related to exclusion of dirs.
     */
    protected List<Function<File, Boolean>> createNegativeDirFilter() {
        return Arrays.asList(new Function<File, Boolean>() {
            @Override
            public Boolean apply(File file) {
                return file.getName().startsWith(".");
            }
        }, fileMatchesName("build", "deploy", "gradle", "lib", "target", "bin", "obj"));
    }

    /**
     * Override to apply filters related to exclusion of files.
     */
    protected List<Function<File, Boolean>> createNegativeFileFilter() {
        return Collections.emptyList();
    }

    /**
     * Override to apply filters related to interesting dirs.
     */
    protected List<Function<File, Boolean>> createPositiveDirFilter() {
        return Collections.emptyList();
    }

    /**
     * Override to apply filters related to interesting files.
     */
    protected List<Function<File, Boolean>> createPositiveFileFilter() {
        return Arrays.asList(fileMatchesExtensions("sql", "java"));
    }

    Function<File, Boolean> fileMatchesName(final String... names) {
        return f -> FileUtils.hasName(f, names);
    }

    Function<File, Boolean> fileMatchesExtensions(final String... extensions) {
        return f -> FileUtils.hasExtension(f, extensions);
    }
}
