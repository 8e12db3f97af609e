/*
 * Imports one layer of a GeoPackage, shapefile or GeoJSON file into a database table. getSettings
 * opens a dialog whose presenter binds GeoSettings fields to the panel, and
 * recalculateGeoPackageThing loads the first file's layers and a preview table in a background
 * task. doImport then reopens the file, finds the chosen layer by identifier and streams its
 * features through an IBulk into the table operator, optionally reprojecting, splitting
 * multi-geometries and repairing geometries. getFromFile picks the GeoState reader from the file
 * suffix, and every caller closes it with try-with-resources.
 */
package com.torvirix.filerunner.imports.geopackage;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.imports.core.AImporter;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.ImportTablePreview;
import com.torvirix.filerunner.imports.core.SimpleProgressStatus;
import com.torvirix.filerunner.imports.geopackage.geojson.GeoJSONState;
import com.torvirix.filerunner.imports.geopackage.geopackage.GeoPackageState;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconCache;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.graph.geo.options.AWaypointRenderer;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.view.IStatusProgress;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderRunnable;
import com.siggemannen.view.UIOptionRunnable;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geometry.jts.JTS;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.referencing.CRS;
import org.jdesktop.swingx.JXErrorPane;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class GeoPackageImporter extends AImporter<GeoSettings> {

	public GeoPackageImporter(RootPaneContainer container) {
		super(container);
	}

	@Override
	public String getIcon() {
		return "map.png";
	}

	@Override
	protected ImportResult doImport(ServerDatabase currentDatabase, List<File> files, GeoSettings settings,
			SimpleProgressStatus status) {

		status.status("Reading file");
		// An AtomicInteger lets both the anonymous IBulk and the catch block read and update the
		// count from inside inner code.
		AtomicInteger rowCount = new AtomicInteger(0);
		// Declared outside the try so the finally block can close it; it stays null if the failure
		// happens before prepareForImport returns.
		ITableOperator tableOperator = null;
		// Only the first file is read, even when the list holds several.
		try (GeoState geo = getFromFile(files.get(0))) {
			List<FeatureEntry> features = geo.getFeatureEntries();
			FeatureEntry fex = null;
			// The settings entry came from a separate read of the file in the dialog, so the layer
			// is matched again by identifier; entries with no identifier never match.
			for (FeatureEntry fe : features) {
				if (fe.getIdentifier() != null && fe.getIdentifier().equals(settings.getFeatureEntry().getIdentifier())) {
					fex = fe;
					break;
				}
			}
			// Returns a failed result without touching the database.
			if (fex == null) {
				return new ImportResult("File didn't have matching feature: " + settings.getFeatureEntry().getIdentifier());
			}

			List<ColumnMapping> cm = new ArrayList<>();
			List<String> props = new ArrayList<>();
			List<Integer> ordinals = new ArrayList<>();

			// The callback takes a column index cc and records that column's name in props and cc
			// + 1 in ordinals, so both lists stay the same length with matching positions; for
			// example, cc = 0 gives ordinal 1.
			ITable table = prepareForImport(currentDatabase, settings.getTable(), settings, cm, Optional.of((cc) -> {
				props.add(((Column) settings.getDbColumns().get(cc)).getName());
				ordinals.add(cc + 1);
			}));
			tableOperator = table.getOperator();
			status.status("Ready for import of data");

			try (SimpleFeatureReader reader = geo.getReader(fex)) {
				status.status("Read in the file");
				// Rows are handed over through this IBulk: next decides whether another row
				// exists, and getData builds it from the current feature.
				tableOperator.insert(table, cm, new IBulk() {

					SimpleFeature read;
					// while a multi-geometry is split, the same feature is returned until all parts are consumed
					int lastIndex = 0;
					// maxIndex is the part count of the geometry being split, or 0 when no split
					// is in progress.
					int maxIndex = 0;
					// Time of the last progress message, used alongside the 100-row rule in
					// getData.
					LocalDateTime ld = DateUtils.getTimeAtUTC();

					@Override
					public boolean next() {
						try {
							// Ends the stream on cancel, or when no split is pending and the
							// reader is exhausted; a pending split continues even after the reader
							// has no more features.
							if (status.isCancelled() || lastIndex >= maxIndex && !reader.hasNext()) {
								return false;
							}
							// A new feature is read only when no split is pending; otherwise read
							// stays on the same feature so getData can hand out its next part.
							if (lastIndex == maxIndex) {
								read = reader.next();
							}
						} catch (IOException e) {
							// Cancelling makes the outer code report the import as cancelled
							// rather than finished.
							status.cancel();
							status.status("Error while reading", e);
							return false;
						}
						return read == null ? false : true;
					}

					@Override
					public Object[] getData() {
						int counter = rowCount.incrementAndGet();
						// Reports progress every 100 rows, or sooner when DateUtils says the last
						// report is older than 30000.
						if (counter % 100 == 0 || DateUtils.isOlderThan(ld, 30000)) {
							status.status("Imported " + rowCount.get() + " rows");
							ld = DateUtils.getTimeAtUTC();
						}
						// Sized to the column mappings; slots for properties missing from the
						// feature stay null.
						Object[] values = new Object[cm.size()];
						for (int ord = 0; ord < ordinals.size(); ord++) {
							int ordinal = ordinals.get(ord);
							if (ordinal <= props.size()) {
								Property property = read.getProperty(props.get(ord));
								if (property != null) {
									Object value = property.getValue();
									if (value instanceof Geometry) {
										Geometry geoData = (Geometry) value;
										// Reprojection runs only for a positive target SRID, so
										// the default Keep original item (-1) skips it, and only
										// when the target differs from the geometry's own SRID.
										if (settings.getSridReproject() != null && settings.getSridReproject().getValue() > 0) {
											int sridTo = settings.getSridReproject().getValue();
											CoordinateReferenceSystem crsFrom = read.getFeatureType()
													.getCoordinateReferenceSystem();
											if (sridTo != geoData.getSRID()) {
												CoordinateReferenceSystem crsTo = null;
												// Only 3857 and 4326 map to a CRS; any other target
												// leaves crsTo null and the geometry unchanged.
												switch (sridTo) {
												case 3857:
													crsTo = AWaypointRenderer.CRS_MAP;
													break;
												case 4326:
													crsTo = AWaypointRenderer.CRS_STANDARD;
													break;
												default:
													break;
												}
												if (crsTo != null) {
													// The source CRS comes from the feature type; if
													// finding or applying the transform throws, the
													// exception is dropped and the untransformed
													// geometry is stored.
													try {
														MathTransform transform = CRS.findMathTransform(crsFrom, crsTo);
														if (transform != null) {
															geoData = JTS.transform(geoData, transform);
															value = geoData;
														}
													} catch (Exception e) {
													}
												}
											}
										}

										// For example, a MultiPolygon with 3 parts first gives
										// part 0 and sets lastIndex to 1, and next keeps the same
										// feature. Parts 1 and 2 follow, and after part 2 both
										// counters reset to 0 so next reads a new feature. A
										// single geometry has 1 part and resets at once.
										if (settings.isSplitGeoms()) {
											maxIndex = geoData.getNumGeometries();
											geoData = geoData.getGeometryN(lastIndex++);
											value = geoData;
											if (lastIndex >= maxIndex) {
												maxIndex = 0;
												lastIndex = 0;
											}
										}

										// Repair runs on the split and reprojected geometry and
										// replaces value with GeometryFixer's result.
										if (settings.isFixUpCoordinates()) {
											value = new GeometryFixer(geoData).getResult();
										}
									}
									values[ord] = value;
								}
							}
						}
						return values;
					}
				});
			}
			// A cancel comes either from the user or from a read error in next.
			if (status.isCancelled()) {
				status.status("Import cancelled, rows read: " + rowCount.get());
			} else {
				status.status("Finished, row inserted:" + rowCount.get());
			}
		} catch (Exception g) {
			status.status("Error after reading: " + rowCount.get() + " rows: " + g.getMessage(), g);
			return new ImportResult("Error after reading: " + rowCount.get() + " rows: " + g.getMessage(), g);
		} finally {
			// Close errors are ignored so they cannot replace the result being returned.
			if (tableOperator != null) {
				try {
					tableOperator.close();
				} catch (Exception e) {

				}
			}
		}
		// Reached after both success and cancellation, so a cancelled import still reports the
		// count reached.
		return new ImportResult(files, rowCount.get());
	}

	@Override
	protected ProgressType getProgressType() {
		return ProgressType.UNDETERMINED;
	}

	@Override
	protected FileNameExtensionFilter[] getFilters() {
		// These suffixes must match the ones getFromFile recognises.
		return new FileNameExtensionFilter[] { new FileNameExtensionFilter("Geo files (*.gpkg; *.shp; *.geojson)", "gpkg", "shp", "geojson") };
	}

	/**
	 * Shows the settings dialog, seeds the reprojection choice with Keep original, and returns the
	 * bound GeoSettings only when the dialog closes with status 1, otherwise null.
	 */
	@Override
	protected GeoSettings getSettings(ServerDatabase currentDatabase, List<File> files) {
		GeoImportPanel gimp = new GeoImportPanel();
		gimp.importButton.setIcon(IconCache.getCachedSmallIcon("document_down.png"));
		DialogView ad = new DialogView(container instanceof JFrame ? (JFrame) container : null, "Import geo data", true);
		ad.addOKAction(gimp.importButton);
		ad.addCancelAction(gimp.cancelButton);
		ad.setContent(gimp, false);
		ad.centerOnCorrectScreen(container instanceof JFrame ? (JFrame) container : null);

		GeoSettingModel gm = new GeoSettingModel();
		GeoSettings gs = new GeoSettings();
		// -1 means keep the source SRID; doImport reprojects only for values above 0.
		TextListItem<Integer> keepSridFromReproject = new TextListItem<>(-1, "Keep original");
		gs.setSridReproject(keepSridFromReproject);

		APresenter<GeoSettings, GeoSettingModel, GeoImportPanel> presenter = new APresenter<GeoSettings, GeoSettingModel, GeoImportPanel>(gm, gimp) {

			@Override
			protected void initBindings() {
				bind(gimp.tableName).to(gm.tableName);
				// Feature entries are listed by their geometry column name.
				gimp.featureCombo.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						JLabel jal = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (value instanceof FeatureEntry) {
							jal.setText(((FeatureEntry) value).getGeometryColumn());
						}
						return jal;
					}
				});

				bind(gimp.fixUpCoordinatesCheckbox).to(gm.fixUpCoordinates);
				bind(gimp.splitGeoms).to(gm.splitGeoms);
				bind(gimp.sridReprojectCombo).to(Arrays.asList(keepSridFromReproject, new TextListItem<>(4326, "WGS84 / 4326"),
						new TextListItem<>(3857, "Web Mercator / 3857")), gm.sridReproject);
				gimp.sridReprojectCombo.setRenderer(new LabelledCellRenderer());

				// Replaces the contents of the caller's files list in place, so later uses of that
				// same list see the new choice, then reloads layers and preview.
				gimp.browseButton.addActionListener((e) -> {
					List<File> selected = getFilesImport(isSupportsMultipleFiles(), getFilters());
					if (selected != null && selected.size() > 0) {
						files.clear();
						files.addAll(selected);
						recalculateGeoPackageThing(files, this);
					}
				});

				((GeoSettingModel) model).addModelChangeListener(() -> {
					// Import is enabled from StringUtils.isNoneEmpty over the table name and the
					// selected entry's geometry column, passing an empty string when no entry is
					// selected.
					gimp.importButton.setEnabled(
							StringUtils.isNoneEmpty(((GeoSettingModel) model).tableName.getValue(), ((GeoSettingModel) model).featureEntry.getValue() != null ?((FeatureEntry) ((GeoSettingModel) model).featureEntry.getValue()).getGeometryColumn() : ""));

				});

			}
		};
		presenter.setObject(gs);
		setFileInformation(files, gimp.filesPreview);
		recalculateGeoPackageThing(files, presenter);

		ad.setVisible(true);
		// The return status is read after setVisible returns; 1 is taken as confirmation.
		return ad.getReturnStatus() == 1 ? gs : null;
	}

	/**
	 * Loads the first file's layers into the feature combo and fills a preview of the first layer,
	 * in a background task with a cancellable progress dialog; an empty list does nothing.
	 */
	private void recalculateGeoPackageThing(List<File> files, APresenter<GeoSettings, GeoSettingModel, GeoImportPanel> presenter) {
		if (files.size() == 0) {
			return;
		}
		File file = files.get(0);
		// Filled through the builder's progress option and read inside the task.
		ValueHolder<IStatusProgress> statusHolder = new ValueHolder<>();

		UIOptionRunnable ui = (UIOptionRunnable) new UIOptionBuilderRunnable(() -> {

			IStatusProgress status = statusHolder.getValue();
			if (status.isCancelled()) {
				return;
			}
			try (GeoState geo = getFromFile(file)) {
				status.status("File opened");
				List<FeatureEntry> features = geo.getFeatureEntries();
				// Bindings are made anew each time a file is loaded, pointing the combo at the new
				// entry list.
				presenter.bind(presenter.getView().featureCombo).to(features, presenter.getModel().featureEntry);
				presenter.bind(presenter.getView().sridTextbox).to(presenter.getModel().sridFeature);
				status.status(features.size() + " features read in");
				if (features.size() > 0) {
					presenter.getView().featureCombo.setSelectedIndex(0);
					// The combo is disabled when there is only one layer to choose.
					presenter.getView().featureCombo.setEnabled(features.size() > 1);
					FeatureEntry fe = features.get(0);
					if (status.isCancelled()) {
						return;
					}
					ImportTablePreview imp = new ImportTablePreview();
					// replaceListener limits each button to one listener from this class, so
					// reloading a file does not stack handlers tied to an old preview.
					replaceListener(presenter.getView().detectDatatypeButton, (al) -> imp.detectTypes(presenter.getView().previewTable));
					replaceListener(presenter.getView().editColumnsButton,
							(al) -> imp.editColumns(presenter.getModel().getObject(), presenter.getView().previewTable));
					replaceListener(presenter.getView().resetTypesButton, (al) -> imp.resetDataTypes(presenter.getView().previewTable));
					Vector<Vector<Object>> data = imp.getData();
					Vector<String> headers = imp.getHeaders();
					Map<String, Integer> headerFields = new HashMap<>();
					AtomicInteger fieldIndex = new AtomicInteger(0);
					// Every feature of the first layer is read for the preview, with a cancel
					// check per feature.
					try (SimpleFeatureReader reader = geo.getReader(fe)) {
						int counter = 0;
						while (reader.hasNext()) {
							SimpleFeature sf = reader.next();
							if (status.isCancelled()) {
								return;
							}
							status.status("Loaded:" + (counter++) + " rows");
							for (Property p : sf.getProperties()) {
								// Headers take property names in first-seen order: a new name gets
								// the next index and is appended, so rows read earlier can be
								// shorter than later ones.
								headerFields.computeIfAbsent(p.getName().toString(), k -> fieldIndex.getAndIncrement());
								if (headers.size() < headerFields.size()) {
									headers.add(p.getName().toString());
								}
							}
							Vector<Object> row = new Vector<>(headerFields.size());
							for (int i = 0; i < headers.size(); i++) {
								String header = headers.get(i);
								Property pp = sf.getProperty(header);
								// Columns this feature lacks are filled with null.
								if (pp == null) {
									row.add(null);
								} else {
									Object value = pp.getValue();
									if (value instanceof Geometry) {
										value = value.toString();
										// Geometry text longer than 100000 characters is cut to
										// its first 99997.
										if (((String) value).length() > 100000) {
											value = ((String) value).substring(0, 99997);
										}
									}
									row.add(value);
								}
							}
							data.add(row);
						}
					}
					imp.setModelData(presenter.getView().previewTable, presenter.getModel().getObject(), 5);
				}
			}

		}).mainPanel(container).title("Processing geopackage", "Processing file:" + file, "Cancel processing")
				.exceptionCallback((ex) -> showErrorDialog((Exception) ex)).dialogIcon(DialogView.DEFAULT_ICON).progress(statusHolder)
				.build();
		UIBackgroundRunner.execute(ui);

	}

	/**
	 * Picks the reader from the end of the absolute path, case-sensitively: gpkg, shp or geojson;
	 * anything else throws.
	 */
	private GeoState getFromFile(File f) throws Exception {
		if (f.getAbsolutePath().endsWith("gpkg")) {
			return new GeoPackageState(f);
		}
		if (f.getAbsolutePath().endsWith("shp")) {
			return new EsriPackageState(f);
		}
		if (f.getAbsolutePath().endsWith("geojson")) {
			return new GeoJSONState(f);
		}
		throw new Exception("Cannot identify file, only pgkg or shpfiles accepted");
	}

	protected void setFileInformation(List<File> files, JTextField fileLabel) {
		// Joins paths with ';' and puts none before the first; for example, /a/x.gpkg and /a/y.shp
		// give /a/x.gpkg;/a/y.shp, and an empty list gives an empty string.
		String fileString = files.stream().map(File::getAbsolutePath).reduce("", (a, b) -> a + (a.length() > 0 ? ";" : "") + b);
		fileLabel.setText(fileString);
		fileLabel.setToolTipText(fileString);
	}

	private static void showErrorDialog(Exception ex) {
		JXErrorPane.showDialog(ex);
	}

	/**
	 * The listener added last is kept as a client property keyed by this class, so the next call
	 * can remove it before adding the new one.
	 */
	private static void replaceListener(AbstractButton button, ActionListener listener) {
		Object old = button.getClientProperty(GeoPackageImporter.class);
		if (old instanceof ActionListener) {
			button.removeActionListener((ActionListener) old);
		}
		button.putClientProperty(GeoPackageImporter.class, listener);
		button.addActionListener(listener);
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private static class GeoSettingModel extends AModel<GeoSettings> {

		IProperty<String> tableName = getProperty("table");
		IProperty<FeatureEntry> featureEntry = getProperty("featureEntry");
		IProperty<Boolean> fixUpCoordinates = getProperty("fixUpCoordinates");
		IProperty<Boolean> splitGeoms = getProperty("splitGeoms");
		IProperty<String> sridFeature = getProperty((g) -> g.getFeatureEntry() != null && g.getFeatureEntry().getSrid() != null ? ""+g.getFeatureEntry().getSrid():"Unknown");
		IProperty<TextListItem<Integer>> sridReproject = getProperty("sridReproject");
	}

}
