/*
 * Turns a list of files and folders into FileToRun entries. Missing paths are skipped, and plain
 * files are added whatever their extension. Folders are walked recursively for regular files
 * ending in .sql, and an IOException from a walk is rethrown as a RuntimeException.
 */
package com.torvirix.filerunner.view;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesToRunTablePopulator {
    public static List<FileToRun> processFileOrFolder(List<File> folder){
        try {
            List<FileToRun> files = new ArrayList<>();
            for (File fileOrFolder : folder) {
                if (!fileOrFolder.exists()) {
                    continue;
                }
                if (fileOrFolder.isFile()) {
                    files.add(new FileToRun(fileOrFolder.getName(),fileOrFolder.getAbsolutePath()));
                    continue;
                }

                // Try-with-resources closes the stream that Files.walk opens on the directory
                // tree.
                try (Stream<Path> walk = Files.walk(Paths.get(fileOrFolder.getAbsolutePath()))) {
                    files.addAll(
                            walk.filter(path -> Files.isRegularFile(path))
                                    .filter(FilesToRunTablePopulator::isSQL)
                                    .map(f -> new FileToRun(f.toFile().getName(), f.toFile().getPath()))
                                    .collect(Collectors.toList())
                    );
                }
            }
            return files;
        } catch (IOException e) {
            throw new RuntimeException("Exception processing folder", e);
        }


    }

    /**
     * Makes a case-insensitive check of the last four characters: Init.SQL gives .SQL, which
     * lowercases to .sql and matches. Names shorter than four characters are rejected at once.
     */
    private static boolean isSQL(Path p) {
        String name = p.toFile().getName();

        if (name.length() < 4) {
            return false;
        }
        return name.substring(name.length() - 4).toLowerCase().equals(".sql");
    }
}
