/*
 * Toggles the file preview from the preview button: one click shows it, the next hides it and
 * shrinks the window back to the top panel. The visible flag carries this state between clicks.
 * Showing asks the previewers in list order and lets the first one that accepts the file fill
 * previewPane; if none accepts, the CSV previewer is used anyway.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.imports.csv.CSVPreviewer;
import com.torvirix.filerunner.imports.excel.ExcelPreviewer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class PreviewAction extends AbstractAction 
{
  private final FileImporterModel model;
  private final MainFrame        view;
  private boolean visible = false;
  /**
   * Order matters: the Excel previewer is asked before the CSV one.
   */
  private final List<IPreviewer> previewers = new ArrayList<IPreviewer>();
  
  public PreviewAction(FileImporterModel model, MainFrame view) 
  {
    this.model = model;
    this.view = view;

    previewers.add(new ExcelPreviewer(model, view));
    previewers.add(new CSVPreviewer(model, view));
  }

  @Override
  public void actionPerformed(ActionEvent e) 
  {
    // preview() changes the label to "Hide preview" only when it goes on past its file name check,
    // so hiding or an empty file name leaves this label.
    view.previewButton.setText("Preview & Choose");
    if (visible)
    {
      view.previewPane.removeAll();
      view.previewPane.setVisible(false);

      // -1 resets the divider to preferred sizes; the 120-pixel height and the disabled split pane
      // leave only the top panel after pack.
      view.getSplitPane().setDividerLocation(-1);
      view.setSize(view.getWidth(), 120);
      view.setPreferredSize(new Dimension(view.getWidth(), 120));
      view.getSplitPane().setEnabled(false);

      view.revalidate();
      view.getFrame().pack();
      visible = false;
    } 
    else
    {
      // With an empty file name visible stays false, so the next click tries to show the preview
      // again.
      visible = model.getFileName().length() > 0;
      view.getSplitPane().setEnabled(true);
      preview();
    }
  }

  public boolean isVisible()
  {
    return visible;
  }
  
  public void preview()
  {
    if (!(model.getFileName().length() > 0)) return;

    view.previewButton.setText("Hide preview");

    try 
    {      
      view.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      File file = new File(model.getFileName());
      boolean previewerAccepted = false;
      // Kept as the fallback; if an earlier previewer accepts, the loop ends and the fallback is
      // not needed.
      CSVPreviewer csvPreviewer = null;
      for (IPreviewer previewer : previewers)
      {
        if (previewer instanceof CSVPreviewer)
          csvPreviewer = (CSVPreviewer)previewer;

        if (previewer.accepts(file))
        {
          view.previewPane.setVisible(true);
          previewer.preview(file);
          view.getSplitPane().setDividerSize(0);
          view.previewPane.revalidate();
          previewerAccepted = true;
          break;
        }
      }

      if (!previewerAccepted && csvPreviewer != null)
      {
        // fall back to the CSV previewer
        view.previewPane.setVisible(true);
        csvPreviewer.preview(file);
        view.getSplitPane().setDividerSize(0);
        view.previewPane.revalidate();
        previewerAccepted = true;
      }
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(view.getFrame(), "Couldn't preview excel file due to: " + ex.getMessage());
    } 
    finally
    {
      // The default cursor comes back even when previewing throws.
      view.getFrame().setCursor(null);
    }
  }
}
