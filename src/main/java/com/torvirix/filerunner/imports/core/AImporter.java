/*
 * Base for file importers. importFile asks the user for files, lets the subclass build settings,
 * then runs doImport on a background runner behind a progress dialog, timing successful runs and
 * passing every outcome, cancel and exceptions included, to the result consumer. prepareForImport
 * turns the selected columns of an AColumnSettings into uniquely named table columns plus column
 * mappings and opens or creates the target table. importArchive reads gzip files or other archives
 * and hands each readable entry to a consumer, checking the progress for cancel between steps.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.TableException;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.view.ICompletionProgress;
import com.siggemannen.view.IStatusProgress;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public abstract class AImporter<E> implements IImporterV3, ILabel, IIcon {

    public final RootPaneContainer container;


    public AImporter(RootPaneContainer container) {
        this.container = container;
    }

    @Override
    public void importFile(ServerDatabase currentDatabase, ThrowingConsumer<ImportResult> result) {
        List<File> files = getFilesImport(isSupportsMultipleFiles(), getFilters());
        // A null or empty file list both fall through to the CANCELLED result at the end.
        if (files != null && files.size() != 0) {
            E settings = getSettings(currentDatabase, files);
            // Null settings are reported as a cancel and no background work is started.
            if (settings == null) {
                result.accept(ImportResult.CANCELLED);
                return;
            }

            // Only one of the two holders is registered with the builder, depending on the
            // progress type; the other is never filled, and SimpleProgressStatus receives both
            // anyway.
            ValueHolder<ICompletionProgress> vh = new ValueHolder<>();
            ValueHolder<IStatusProgress> ph = new ValueHolder<>();
            UIOptionBuilderSupplier<ImportResult> builder = new UIOptionBuilderSupplier<>(() -> {
                // Start and finish are both taken in UTC, so local zone changes during the import
                // do not affect the measured duration.
                LocalDateTime start = DateUtils.getTimeAtUTC();
                ImportResult ir = doImport(currentDatabase, files, settings,
                        new SimpleProgressStatus(Tuple.of(vh.getValue(), ph.getValue())));
                // The duration is recorded only for a non-null, successful result.
                if (ir != null && ir.isSuccessful()) {
                    LocalDateTime finish = DateUtils.getTimeAtUTC();
                    ir.setDurationMs(DateUtils.getDuration(start, finish));
                }
                return ir;
            }, result)
                    .mainPanel(container)
                    .title("Importing files", "Importing files...", "Cancel import")
                    .dialogIcon(DialogView.DEFAULT_ICON)
                    .exceptionCallback(ex -> result.accept(new ImportResult(ex.toString(), ex)));
            // DETERMINED registers the completion progress; any other value, the default
            // UNDETERMINED included, registers the plain status progress.
            switch (getProgressType()) {
                case DETERMINED -> builder.completionProgress(vh);
                default -> builder.progress(ph);
            }
            UIBackgroundRunner.execute(builder.build());
            return;
        }
        result.accept(ImportResult.CANCELLED);
    }

    protected ProgressType getProgressType() {
        return ProgressType.UNDETERMINED;
    }

    protected abstract ImportResult doImport(ServerDatabase currentDatabase, List<File> files, E settings, SimpleProgressStatus p);

    protected abstract E getSettings(ServerDatabase currentDatabase, List<File> files);

    public boolean isSupportsMultipleFiles() {
        return false;
    }

    /**
     * csv.getColumnSelected() and csv.getDbColumns() are dereferenced directly, so both must be
     * set before the call; column mappings are appended to the caller's list cm.
     */
    public ITable prepareForImport(ServerDatabase currentDatabase, String tableName, AColumnSettings csv, List<ColumnMapping> cm,
                                   Optional<Consumer<Integer>> callback) throws TableException, SQLException {
        ColumnSelected selectedColumns = csv.getColumnSelected();
        // Selected ordinals are 1-based positions into dbColumns; sorting puts the names in source
        // order regardless of the order of selection.
        List<Integer> ordinals = selectedColumns.getSelectedColumns().stream().sorted().collect(Collectors.toList());
        List<String> columns = new ArrayList<>(ordinals.size());
        // Fills the list with nulls so names can be placed by position with set.
        ordinals.forEach(s -> columns.add(null));
        int counter = 0;
        for (int header = 0; header < csv.getDbColumns().size(); header++) {
            Column ch = csv.getDbColumns().get(header);
            String h = ch.getName();
            if (h != null) {
                h = h.trim();
            }

            // Example: four db columns with ordinals [2, 4] give the names at indexes 1 and 3, and
            // the callback receives the 0-based indexes 1 and 3. An ordinal above the list size
            // never matches, so its name slot stays null.
            if (ordinals.contains(header + 1)) {
                columns.set(counter, h);
                counter++;
                if (callback.isPresent()) {
                    callback.get().accept(header);
                }

            }
        }
        // Calls TableUtils.generateUniqueNames for every position, from the last name back to the
        // first.
        for (int i = columns.size() - 1; i >= 0; i--) {
            TableUtils.generateUniqueNames(columns, i);

        }
        IDatabaseOperator operator = currentDatabase.getDb().getDatabaseOperator();
        ITableOperator to = operator.getTableOperator();
        int index = 0;
        List<Column> tableColumns = new ArrayList<>();
        for (int i = 0; i < ordinals.size(); i++) {
            // Each column starts as TEXT with the collected name; when its ordinal lies inside
            // dbColumns it is rebuilt from that name and the matching db column. index always
            // equals i, so names, columns and mapping positions stay aligned.
            Column c = new Column(columns.get(index), new ColumnType(DataType.TEXT));
            if (csv.getDbColumns() != null && csv.getDbColumns().size() >= ordinals.get(i)) {
                c = new Column(c.getName(), csv.getDbColumns().get(ordinals.get(i) - 1));
            }
            tableColumns.add(c);
            cm.add(new ColumnMapping(c, index++));
        }

        return to.openOrCreate(currentDatabase.getDatabase(), tableName, "", tableColumns);
    }

    /**
     * Entries passed to the consumer wrap the open stream, so the consumer must read them before
     * returning; the streams are closed when the method leaves the try blocks.
     */
    public void importArchive(File f, SimpleProgressStatus p, Consumer<BasicArchiveEntry> entryConsumer) throws Exception {
        if (p.isCancelled()) {
            return;
        }
        // A name ending in .gz, .tar.gz included, is read as a single gzip stream and yields one
        // entry holding the decompressed bytes; the suffix check is case-sensitive.
        if (f.getName().endsWith(".gz")) {
            try (InputStream fis = new BufferedInputStream(new FileInputStream(f))) {
                try (CompressorInputStream compressed = new CompressorStreamFactory().createCompressorInputStream("gz",
                        fis)) {
                    if (p.isCancelled()) {
                        return;
                    }
                    GzipCompressorInputStream gz = (GzipCompressorInputStream) compressed;
                    // The entry name comes from the file name stored in the gzip header, else the
                    // file name without its extension, else the empty string.
                    String filename = gz.getMetaData().getFilename();
                    if (StringUtils.isEmpty(filename)) {
                        filename = FileUtils.getFileWithoutExtension(f);
                        if (StringUtils.isEmpty(filename)) {
                            filename = "";
                        }
                    }
                    BasicArchiveEntry ae = new BasicArchiveEntry(filename, gz);
                    entryConsumer.accept(ae);

                }
            }
            return;
        }

        try (InputStream fis = new BufferedInputStream(new FileInputStream(f))) {
            // The factory detects the archive format from the leading bytes, which needs a stream
            // with mark support; the BufferedInputStream provides it.
            try (ArchiveInputStream archive = new ArchiveStreamFactory().createArchiveInputStream(fis)) {
                ArchiveEntry ze;
                while ((ze = archive.getNextEntry()) != null) {
                    if (p.isCancelled()) {
                        return;
                    }
                    // Directories and entries whose data this stream cannot read are skipped
                    // without any notice to the consumer.
                    if ((!ze.isDirectory()) && archive.canReadEntryData(ze)) {
                        BasicArchiveEntry ba = new BasicArchiveEntry(ze.getName(), archive);
                        entryConsumer.accept(ba);

                    }
                }
            }
        }
    }

    protected FileNameExtensionFilter[] getFilters() {
        return new FileNameExtensionFilter[0];
    }

    /**
     * Returns null when the chooser is dismissed, otherwise a new mutable list; a null container
     * opens the chooser with no parent component.
     */
    public List<File> getFilesImport(boolean multiple, FileNameExtensionFilter... ff) {
        if (multiple) {
            List<File> openFiles = FileUtils.openFiles(container != null ? container.getRootPane() : null, null, ff);
            if (openFiles == null) {
                return null;
            }
            return new ArrayList<>(openFiles);
        }
        File f = FileUtils.openFile(container != null ? container.getRootPane() : null, ff);
        if (f == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(f));
    }

    /**
     * Selects which progress holder importFile registers with the dialog.
     */
    public enum ProgressType {
        DETERMINED, UNDETERMINED
    }
}
