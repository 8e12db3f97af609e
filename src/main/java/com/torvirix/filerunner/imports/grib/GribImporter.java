/*
 * Imports a GRIB or NetCDF file into a database table. getSettings shows a modal dialog whose
 * presenter writes into a fresh GribSettings; recalculateGeoPackageThing parses the chosen file in
 * the background to fill the latitude, longitude, time and geo choices, and the preview button
 * parses it again to show sample rows. doImport then reopens the first file, binds the chosen
 * variables, and runs the file's store call on a worker pool while the table operator's insert
 * runs on the calling thread, both sharing one BulkStorer. The GribFileState created in
 * getSettings is shared by the dialog's handlers and closed once the dialog returns.
 */
package com.torvirix.filerunner.imports.grib;

import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.imports.core.AImporter;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.ImportTablePreview;
import com.torvirix.filerunner.imports.core.SimpleProgressStatus;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DialogView;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IListProperty;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.core.CancellationToken;
import com.siggemannen.core.storage.IResult;
import com.siggemannen.core.storage.IStorer;
import com.siggemannen.core.storage.Result;
import com.siggemannen.gribbs.GeoType;
import com.siggemannen.gribbs.GeoVariableData;
import com.siggemannen.gribbs.IVariableData;
import com.siggemannen.gribbs.TimeGridFile;
import com.siggemannen.view.IStatusProgress;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderRunnable;
import com.siggemannen.view.UIOptionRunnable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.error.ErrorInfo;
import org.oxbow.swingbits.list.CheckList;

import ucar.nc2.Variable;

/**
 * Importer for grib files
 */
public class GribImporter extends AImporter<GribSettings> {

    /**
     * Work-stealing pool used by doImport to run the file's store call alongside the table insert.
     */
    private final ExecutorService ES = Executors.newWorkStealingPool();

    public GribImporter(RootPaneContainer container) {
        super(container);
    }

    @Override
    public String getIcon() {
        return "map.png";
    }

    @Override
    protected ImportResult doImport(ServerDatabase currentDatabase, List<File> files, GribSettings settings, SimpleProgressStatus status) {
        status.status("Reading file");
        // Rows stored so far. It is declared outside the try so the catch block and the final
        // result can report it; it stays 0 if the failure happens before storing finishes.
        AtomicInteger rowCount = new AtomicInteger(0);
        // Declared outside the try so finally can close it. It stays null if prepareForImport
        // fails, and then finally skips the close.
        ITableOperator tableOperator = null;
        // Only the first file is read; an empty list throws here and is reported by the catch.
        // Try-with-resources closes the file state on both success and failure.
        try (final GribFileState fileState = new GribFileState(files.get(0))) {
            fileState.parse();
            List<ColumnMapping> columnMappings = new ArrayList<>();
            // columnMappings starts empty and is passed to prepareForImport, then to insert.
            ITable table = prepareForImport(currentDatabase, settings.getTable(), settings, columnMappings, Optional.empty());
            tableOperator = table.getOperator();
            status.status("Ready for import of data");
            // Binds the variables for storing: lat and lon, the first geo as the DIMENSION, and
            // time only when one was chosen (null gives Optional.empty). A missing lat or lon, or
            // an empty geos list, throws here and is caught below.
            fileState.getGribFile().parse(new GeoVariableData(GeoType.LATITUDE, Optional.of(settings.getLat().getV().getShortName())),
                    new GeoVariableData(GeoType.LONGITUDE, Optional.of(settings.getLon().getV().getShortName())),
                    new GeoVariableData(GeoType.DIMENSION, Optional.of(settings.getGeos().get(0).getV().getShortName())),
                    Optional.ofNullable(settings.getTime() == null ? null : new GeoVariableData(GeoType.TIME, Optional.of(settings.getTime().getV().getShortName()))),
                    Collections.emptyList());
            // Lets the background store stop when the user cancels through the progress status.
            CancellationToken token = createTokenFromStatus(status);
            BulkStorer bulkStorer = new BulkStorer(status);
            // Submitted before insert so the producer is already running when insert starts
            // consuming on this thread.
            Future<IResult> future = ES.submit(() -> fileState.getGribFile().store(bulkStorer, token));
            status.status("Read in the file");
            tableOperator.insert(table, columnMappings, bulkStorer);
            // Waits for the store to finish; a failure inside it resurfaces here wrapped in an
            // ExecutionException and reaches the catch.
            future.get();
            rowCount.set(bulkStorer.getRows());
            // Cancellation is not an error: only the status text differs, and the normal result
            // with the row count is still returned.
            if (status.isCancelled()) {
                status.status("Import cancelled, rows read: " + rowCount.get());
            } else {
                status.status("Finished, row inserted:" + rowCount.get());
            }
        } catch (Exception e) {
            // The message goes both to the status display and into the returned ImportResult.
            status.status("Error after reading: " + rowCount.get() + " rows: " + e.getMessage(), e);
            return new ImportResult("Error after reading: " + rowCount.get() + " rows: " + e.getMessage(), e);
        } finally {
            // Close failures are swallowed so they cannot replace the result or error already
            // produced.
            if (tableOperator != null) {
                try {
                    tableOperator.close();
                } catch (Exception e) {
                }
            }
        }
        return new ImportResult(files, rowCount.get());

    }

    @Override
    protected ProgressType getProgressType() {
        // The total row count is unknown before storing, so progress cannot be shown as a
        // fraction.
        return ProgressType.UNDETERMINED;
    }

    @Override
    protected FileNameExtensionFilter[] getFilters() {
        // One filter accepts all three extensions.
        return new FileNameExtensionFilter[]{
                new FileNameExtensionFilter("Grib files (*.grib; *.grib2, *.nc)", "grib", "grib2", "nc")};
    }

    /**
     * Builds the dialog, binds it to new GribSettings, and blocks on the modal dialog. It returns
     * the settings when the dialog ends with status 1, otherwise null. The browse button may
     * replace the contents of the caller's files list in place.
     */
    @Override
    protected GribSettings getSettings(ServerDatabase currentDatabase, List<File> files) {
        GeoImportPanel gimp = new GeoImportPanel();
        // The dialog gets a parent only when the container is a JFrame.
        DialogView ad = new DialogView(container instanceof JFrame ? (JFrame) container : null, "Import geo data", true);
        ad.addOKAction(gimp.importButton);
        ad.addCancelAction(gimp.cancelButton);
        ad.setContent(gimp, false);
        ad.centerOnCorrectScreen(container instanceof JFrame ? (JFrame) container : null);
        GribSettingModel gm = new GribSettingModel();
        GribSettings gs = new GribSettings();
        // Coordinate fix-up is on by default.
        gs.setFixUpCoordinates(true);
        // Shared by the browse, edit-geo and preview handlers and by recalculateGeoPackageThing;
        // it is closed after the dialog returns.
        GribFileState state = new GribFileState();
        APresenter<GribSettings, GribSettingModel, GeoImportPanel> presenter =
                new APresenter<GribSettings, GribSettingModel, GeoImportPanel>(gm, gimp) {
                    @Override
                    protected void initBindings() {
                        bind(gimp.tableName).to(gm.tableName);
                        DefaultListCellRenderer geoCellRenderer = new DefaultListCellRenderer() {
                            @Override
                            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                // Label text is the short name, then the full name in parentheses
                                // if it differs, then the shape. For example, short name "t", name
                                // "grp/t" and shape [10, 20] give "t(grp/t) - 10x20".
                                JLabel jal = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                Variable v = null;
                                if (value instanceof VariableWrapper) {
                                    v = ((VariableWrapper) value).getV();
                                } else if (value instanceof Variable) {
                                    v = (Variable) value;
                                }
                                if (v != null) {
                                    jal.setText(v.getShortName() + (v.getName().equals(v.getShortName()) ? "" : "(" + v.getName() + ")") + " - " + getDimString(v));
                                }
                                return jal;
                            }

                            // Joins the shape lengths with "x"; a scalar with an empty shape
                            // yields an empty string.
                            private String getDimString(Variable v) {
                                int[] shape = v.getShape();
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < shape.length; i++) {
                                    if (i > 0) {
                                        sb.append("x");
                                    }
                                    sb.append(shape[i]);
                                }
                                return sb.toString();
                            }
                        };
                        // All three combos share one renderer, so they show variables the same
                        // way.
                        this.view.latCombo.setRenderer(geoCellRenderer);
                        this.view.lonCombo.setRenderer(geoCellRenderer);
                        this.view.timeCombo.setRenderer(geoCellRenderer);
                        bind(this.view.geoTextField).to(this.model.geos);
                        bind(this.view.rowsToPreview).to(model.previewRows, null, 0, 1000);
                        bind(this.view.fixUpCoordinatesCheckbox).to(gm.fixUpCoordinates);
                        // Replaces the files list in place, so the same list object seen by the
                        // caller holds the new choice, then re-parses the first file to refresh
                        // the choices.
                        this.view.browseButton.addActionListener(e -> {
                            List<File> selected = getFilesImport(isSupportsMultipleFiles(), getFilters());
                            if (selected != null && selected.size() > 0) {
                                files.clear();
                                files.addAll(selected);
                                setFileInformation(files, this.view.filesPreview);
                                recalculateGeoPackageThing(files, this, state);
                            }
                        });
                        // Any model change re-evaluates the import button, which is enabled only
                        // while the table name is non-empty.
                        this.model.addModelChangeListener(() -> {
                            gimp.importButton.setEnabled(StringUtils.isNoneEmpty(this.model.tableName.getValue()));
                        });
                        // Shows every geo variable from the parsed file in a check list,
                        // pre-checking those already in the settings.
                        this.view.editGeoButton.addActionListener(al -> {
                            DialogView dv = new DialogView(container instanceof Frame ? (Frame) container : null, true);
                            dv.setTitle("Add geo variables");
                            JPanel listPanel = new JPanel(new BorderLayout(100, 100));
                            JXList list = new JXList();
                            CheckList<VariableWrapper> checkList = new CheckList.Builder(list).build();
                            checkList.setData(state.getGeoVariables().geos);
                            // VariableWrapper does not override equals, so contains matches only
                            // the same wrapper instances that came from state.
                            checkList.setCheckedItems(state.getGeoVariables().geos.stream().filter(w -> gs.getGeos().contains(w)).collect(Collectors.toList()));
                            listPanel.add(list);
                            dv.setContent(listPanel, true);
                            dv.pack();
                            dv.setVisible(true);
                            // Status 1 means the user confirmed; the checked items then replace
                            // the model's geo list.
                            if (dv.getReturnStatus() == 1) {
                                List<VariableWrapper> collect = checkList.getCheckedItems().stream().collect(Collectors.toList());
                                this.model.geos.clearAndSetNew(collect);
                            }
                        });
                        // Shows sample rows using the current selections. Every descriptor is
                        // marked imported, and the main dimension is the first geo.
                        this.view.previewButton.addActionListener(al -> {
                            ImportTablePreview imp = new ImportTablePreview();
                            Vector data = imp.getData();
                            Vector headers = imp.getHeaders();
                            TimeGridFile file = state.getGribFile();
                            List<IVariableData> geoExtra = new ArrayList<>();
                            for (int i = 0; i < gs.getGeos().size(); i++) {
                                if (i > 0) {
                                    GeoVariableData e = new GeoVariableData(GeoType.DIMENSION, gs.getGeos().get(i).getV().getShortName());
                                    e.setImported(true);
                                    geoExtra.add(e);
                                }
                            }
                            GeoVariableData lat = new GeoVariableData(GeoType.LATITUDE, gs.getLat().getV().getShortName());
                            GeoVariableData lon = new GeoVariableData(GeoType.LONGITUDE, gs.getLon().getV().getShortName());
                            GeoVariableData dimension = new GeoVariableData(GeoType.DIMENSION, gs.getGeos().get(0).getV().getShortName());
                            GeoVariableData time = gs.getTime() != null ? new GeoVariableData(GeoType.TIME, gs.getTime().getV().getShortName()) : null;
                            if (time != null) {
                                time.setImported(true);
                            }
                            lat.setImported(true);
                            lon.setImported(true);
                            dimension.setImported(true);
                            // The parse and store run off the event thread; any exception is shown
                            // in an error dialog instead of propagating.
                            UIOptionRunnable previewRunnable = new UIOptionBuilderRunnable(() -> {
                                file.parse(lat, lon, dimension, Optional.ofNullable(time), Collections.emptyList());
                                headers.add(gs.getLat().getV().getShortName());
                                headers.add(gs.getLon().getV().getShortName());
                                headers.add(gs.getGeos().get(0).getV().getShortName());
                                if (gs.getTime() != null) {
                                    // The time header is the wrapper itself, so it is displayed
                                    // through its toString.
                                    headers.add(gs.getTime());
                                }
                                // Local token that the preview storer sets once enough rows are
                                // collected.
                                CancellationToken ct = new CancellationToken();
                                file.store(new IStorer() {
                                    AtomicInteger rowCount = new AtomicInteger(0);

                                    @Override
                                    public IResult flush() throws Exception {
                                        return new Result();
                                    }

                                    @Override
                                    public void add(Object[] d) throws Exception {
                                        // getAndIncrement returns the count before this row. With
                                        // previewRows 1000, the calls numbered 0 to 999 add rows,
                                        // and call 1000 sets the token cancelled so the store can
                                        // stop.
                                        if (rowCount.getAndIncrement() < gs.getPreviewRows() || ct.getCancelled()) {
                                            data.add(new Vector(Arrays.asList(d)));
                                        } else {
                                            ct.setCancelled();
                                        }
                                    }
                                }, ct);
                                // Table model changes are pushed back onto the Swing event thread.
                                SwingUtilities.invokeLater(() -> imp.setModelData(this.view.previewTable, gs, 5));
                            }).exceptionCallback(exception -> JXErrorPane.showDialog(this.view, new ErrorInfo("Error while previewing",
                                    "Error occured while previewing: " + exception.getMessage(), null, null, exception, Level.WARNING, null))).build();
                            UIBackgroundRunner.execute(previewRunnable);
                        });
                    }
                };

        // Binding the presenter to gs makes dialog edits write straight into the settings that are
        // returned.
        presenter.setObject(gs);
        setFileInformation(files, gimp.filesPreview);
        // Fills the variable choices at once when files were already supplied.
        recalculateGeoPackageThing(files, presenter, state);
        // Modal: blocks until the dialog is closed, so state is closed only after every handler is
        // done with it.
        ad.setVisible(true);
        try {
            state.close();
        } catch (IOException e) {
            // a failure to close the preview state is ignored
        }
        return ad.getReturnStatus() == 1 ? gs : null;
    }

    /**
     * Does nothing when no file is chosen. Otherwise it points state at the first file and parses
     * it in a background task with a progress dialog. It then binds the lat, lon and time combos
     * to the file's candidate list and replaces the model's geo list.
     */
    final void recalculateGeoPackageThing(List<File> files, APresenter<GribSettings, GribSettingModel, GeoImportPanel> presenter,
                                          GribFileState state) {
        if (files.size() == 0) {
            return;
        }
        File file = files.get(0);
        state.setFile(file);
        // Read inside the task; it is handed to the builder through progress(statusHolder) below.
        ValueHolder<IStatusProgress> statusHolder = new ValueHolder<>();
        final UIOptionRunnable ui = new UIOptionBuilderRunnable(() -> {
            IStatusProgress status = statusHolder.getValue();
            // Skips parsing when the progress dialog was already cancelled.
            if (status.isCancelled()) {
                return;
            }
            status.status("Opening file...");
            GribFileState.GeoVariables geoVariables = state.parse();
            status.status("File opened");
            GeoImportPanel view = presenter.getView();
            // All three combos draw from the same latLonTime list, but each writes to a different
            // model property.
            presenter.bind(view.latCombo).to(geoVariables.latLonTime, presenter.getModel().lat);
            presenter.bind(view.lonCombo).to(geoVariables.latLonTime, presenter.getModel().lon);
            presenter.bind(view.timeCombo).to(geoVariables.latLonTime, presenter.getModel().time);
            presenter.getModel().geos.setValue(new ArrayList<>(geoVariables.geos));
            // Preselects the first candidate when the file offers any.
            if (geoVariables.latLonTime.size() > 0) {
                view.latCombo.setSelectedIndex(0);
                view.lonCombo.setSelectedIndex(0);
                view.lonCombo.setSelectedIndex(0);
            }
        })
                .mainPanel(container)
                .title("Processing geopackage", "Processing file:" + file, "Cancel import")
                .exceptionCallback(exception -> JXErrorPane.showDialog(exception))
                .dialogIcon(DialogView.DEFAULT_ICON)
                .progress(statusHolder)
                .build();

        UIBackgroundRunner.execute(ui);
    }

    /**
     * Joins the absolute paths with ";", for example "/a/x.grib;/b/y.grib". An empty list gives
     * "".
     */
    protected void setFileInformation(List<File> files, JTextField fileLabel) {
        String fileString = files.stream().map(File::getAbsolutePath).
                reduce("", (result, path) -> result + (result.length() > 0 ? ";" : "") + path);
        fileLabel.setText(fileString);
        fileLabel.setToolTipText(fileString);
    }

    /**
     * The token reports cancelled when set directly or when the progress status is cancelled, and
     * it is re-checked on every call.
     */
    private CancellationToken createTokenFromStatus(SimpleProgressStatus progress) {
        return new CancellationToken() {
            @Override
            public boolean getCancelled() {
                if (super.getCancelled()) {
                    return true;
                }
                return progress.isCancelled();
            }
        };
    }

    /**
     * Binding model for the dialog. Its properties are looked up by names matching GribSettings
     * properties, for example "table" for getTable and setTable. The private constructor limits
     * creation to GribImporter.
     */
    static class GribSettingModel extends AModel<GribSettings> {
        private GribSettingModel() {
        }

        IProperty<String> tableName = getProperty("table");
        IProperty<VariableWrapper> lat = getProperty("lat");
        IProperty<VariableWrapper> lon = getProperty("lon");
        IProperty<VariableWrapper> time = getProperty("time");
        IListProperty<VariableWrapper> geos = getListProperty("geos");
        IProperty<Boolean> fixUpCoordinates = getProperty("fixUpCoordinates");
        IProperty<Integer> previewRows = getProperty("previewRows");
    }
}
