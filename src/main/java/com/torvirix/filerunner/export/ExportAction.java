/*
 * Drives an export for one named entry. getPreferences and getFile are hooks that supply options
 * and a target path; the tables are then written through an IExporter inside a background runner
 * with a progress dialog. When there is more than one table and isFilePerModel is true, each table
 * goes to its own file and a message follows each one. All the files written are then reported in
 * one result. Otherwise every table goes to a single file. The export overload opens the file,
 * tries to lock it, and turns the exporter's outcome and any cancellation into an ExportResult.
 */
package com.torvirix.filerunner.export;

import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.view.ICompletionProgress;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public abstract class ExportAction<T> implements ILabel, IIcon {

  IExporter<T> iexporter;
  protected final JFrame container;
  private final String name;

  public ExportAction(String actionName, IExporter<T> exporter,JFrame container) {
    this.name = actionName;
    this.iexporter = exporter;
    this.container = container;
  }

  @Override
  public String getLabel() {
    return name;
  }

  public void export(List<IResultSetTable> model, boolean selectionOnly, ThrowingConsumer<ExportResult> callback) {
    // Preferences are read once and shared by every file written in the loop.
    T preferences = getPreferences(model, selectionOnly);
    if (model.size() > 1 && isFilePerModel(model, selectionOnly)) {
      List<File> re = new ArrayList<>();
      // Only successful results add files; a failed or throwing export adds nothing, so that table
      // counts as failed.
      ThrowingConsumer<ExportResult> cx = e -> {
        if(e.isSuccessful()) re.addAll(e.filesExported());
      };
      for (IResultSetTable m : model) {
        final String file = getFile(preferences);
        // A null path stops the loop, and tables already exported are still reported through the
        // callback.
        if (file == null) {
          break;
        }
        // vh goes to the builder through completionProgress; both the export lambda and the
        // cancellation check below read its value.
        final ValueHolder<ICompletionProgress> vh = new ValueHolder<>();
        final var ui = new UIOptionBuilderSupplier<>(()-> export(file, Arrays.asList(m), selectionOnly,  preferences,vh.getValue()), cx)
          .mainPanel(container)
          .title("Exporting file", "Exporting files...", "Cancel export")
          .exceptionCallback(error-> cx.accept(new ExportResult((Exception)error)))
          .dialogIcon(IconUtils.getIcon("flash.png").getImage())
          .completionProgress(vh)
          .build();
        // The size before the run decides the message: with 2 files collected and 3 afterwards,
        // the file counts as exported; still 2 means it failed.
        final int exportedBefore = re.size();
        UIBackgroundRunner.execute(ui);
        if (!vh.getValue().isCancelled()) {
          if (re.size() > exportedBefore) {
            JOptionPane.showMessageDialog(container.getContentPane(),
              "File " + file + " was exported");
          } else {
            JOptionPane.showMessageDialog(container.getContentPane(),
              "Export of file " + file + " failed");
          }
        } else {
          JOptionPane.showMessageDialog(container.getContentPane(), "Export was cancelled");
        }
      }
      if (re.size() > 0) {
        callback.accept(new ExportResult(re));
      } else {
        // With no files collected, for example when getFile returned null for the first table, the
        // callback receives a failure with an empty reason.
        callback.accept(new ExportResult(""));
      }
      return;
    }
    final String file = getFile(preferences);
    // Unlike the per-file path, a null path here returns without calling the callback.
    if (file == null) {
      return;
    }

    final ValueHolder<ICompletionProgress> vh = new ValueHolder<>();
    final var ui = new UIOptionBuilderSupplier<>(()-> export(file, model, selectionOnly,preferences,  vh.getValue()), callback)
      .mainPanel(container)
      .title("Exporting file", "Exporting files...", "Cancel export")
      .exceptionCallback(error-> callback.accept(new ExportResult ((Exception)error)))
      .dialogIcon(IconUtils.getIcon("flash.png").getImage())
      .completionProgress(vh)
      .build();
    UIBackgroundRunner.execute(ui);
  }

  /**
   * Defaults to a single file for all tables; subclasses override it to split the tables.
   */
  protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly) {
    return false;
  }

  public T getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
    return null;
  }

  public abstract String getFile(T preferences);

  public ExportResult export(String file, List<IResultSetTable> model, boolean selectionOnly, T
    preferences, ICompletionProgress p) throws Exception {
    FileLock lock = null;
    // Opening with append set to false truncates any existing file before the exporter writes.
    try
      (FileOutputStream output = new FileOutputStream(file, false);
       OutputStream buffer = new BufferedOutputStream(output);) {
        // tryLock returns null when another program holds an overlapping lock; the export still
        // runs in that case.
        lock = output.getChannel()
          .tryLock();
        boolean success = iexporter.export(model, selectionOnly, output, preferences, p);
        // Cancellation is checked after the exporter returns and is reported as a failure even if
        // the exporter returned true.
        if (p.isCancelled()) {
          return new ExportResult ("Export was cancelled");
        }
      if(success) return new ExportResult (Arrays.asList(new File(file)));
      return new ExportResult("");
    } finally {
      if (lock != null && lock.isValid()) {
        try {
          lock.close();
        } catch (IOException e) {
          // Failure to release the lock is ignored
        }
      }
    }
  }

  public boolean isRawDataExport() {
    return false;
  }

  public String getFileToExportTo(String preferredName, FileNameExtensionFilter... ff) {
    // The save dialog is parented to the frame's root pane when a frame exists; the result is the
    // chosen absolute path, or null when no file was chosen.
    File f = FileUtils.saveFile(container != null ? container.getRootPane() :
      null, preferredName, ff);
    if (f != null) {
      return f.getAbsolutePath();
    }
    return null;
  }

  public String getFileToExportTo(FileNameExtensionFilter... ff) {
    // Same as above, but the dialog gets no preferred name.
    File f = FileUtils.saveFile(container != null ? container.getRootPane() :
      null, null, ff);
    if (f != null) {
      return f.getAbsolutePath();
    }
    return null;
  }



}
