/*
 * Builds the importer window: a panel with file and table name fields, buttons and a progress bar
 * above a preview pane, in a vertical split pane, hosted in its own JFrame. The package-private
 * components are read and changed directly by other classes in this package, as PreviewAction does
 * with previewButton and previewPane. The constructor must build the components before creating
 * the frame, because the frame content and the progress bar setup use them.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.view.IconUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

public class MainFrame extends JPanel
{
  private final JFrame frame;
  JButton browseButton;
  private JPanel browsePanel;
  private JButton closeButton;
  JButton importButton;
  JProgressBar importProgressBar;
  private JLabel jLabel1;
  private JLabel jLabel2;
  JButton previewButton;
  JPanel previewPane;
  JToggleButton progressButton;
  JSplitPane splitPane;
  JTextField txtFileName;
  JTextField txtTableName;

  /**
   * removeAll keeps at most one preview component; "Center" works because initComponents gives
   * previewPane a BorderLayout.
   */
  public void addPreviewPane(JComponent component)
  {
    previewPane.removeAll();
    previewPane.add(component, "Center");
  }

  public JSplitPane getSplitPane() {
    return splitPane;
  }

  /**
   * Sizes the frame to the preferred size of its content, which is this panel.
   */
  public void pack()
  {
    frame.pack();
  }

  public JFrame getFrame()
  {
    return frame;
  }

  public JButton getCloseButton()
  {
    return closeButton;
  }

  public MainFrame()
  {
    initComponents();

    frame = new JFrame("Data importer");
    frame.getContentPane().add(this, BorderLayout.CENTER);

    // Set some default values for progress-bar
    importProgressBar.setMinimum(0);
    // Progress runs from 0 to 100 with the value drawn as text, and the bar stays hidden until
    // something makes it visible.
    importProgressBar.setMaximum(100);
    importProgressBar.setStringPainted(true);
    importProgressBar.setVisible(false);

    frame.setIconImage(IconUtils.getIcon("flash.png").getImage());

    // Packed after the panel is added, so the first size fits the components.
    frame.pack();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    splitPane = new JSplitPane();
    browsePanel = new JPanel();
    jLabel1 = new JLabel();
    txtFileName = new JTextField();
    browseButton = new JButton();
    jLabel2 = new JLabel();
    txtTableName = new JTextField();
    previewButton = new JButton();
    importButton = new JButton();
    importProgressBar = new JProgressBar();
    closeButton = new JButton();
    progressButton = new JToggleButton();
    previewPane = new JPanel();

    // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the "left" component is the top and the
    // "right" one is the bottom; the top part gets 120 pixels.
    splitPane.setDividerLocation(120);
    splitPane.setOrientation(0);

    jLabel1.setText("File");

    browseButton.setText("Browse...");

    jLabel2.setText("Table name");

    previewButton.setText("Preview & Choose");
    previewButton.setPreferredSize(new Dimension(71, 23));

    importButton.setText("Import");

    closeButton.setText("Close");

    progressButton.setText("Show progress...");

    // In this layout -1 is GroupLayout.DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
    // Short.MAX_VALUE. Labels, fields and the Browse/Close buttons form three columns, and the
    // non-resizable group makes both buttons the same width. A second row holds the fixed-width
    // buttons and a progress bar that takes the remaining width.
    GroupLayout browsePanelLayout = new GroupLayout(browsePanel);
    browsePanel.setLayout(browsePanelLayout);
    browsePanelLayout.setHorizontalGroup(
      browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(browsePanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(browsePanelLayout.createSequentialGroup()
            .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel1)
              .addComponent(jLabel2))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(txtTableName)
              .addComponent(txtFileName))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
              .addComponent(browseButton, -1, -1, 32767)
              .addComponent(closeButton, -1, -1, 32767)))
          .addGroup(browsePanelLayout.createSequentialGroup()
            .addComponent(previewButton, -2, 122, -2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(importButton, -2, 94, -2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(progressButton, -2, 133, -2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(importProgressBar, -1, 154, 32767)))));
    // Vertically, an 11-pixel gap is followed by the file row, an 18-pixel gap, the table name
    // row, then the button row with a 23-pixel-high progress bar.
    browsePanelLayout.setVerticalGroup(
      browsePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(browsePanelLayout.createSequentialGroup()
        .addGap(11, 11, 11)
        .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(txtFileName, -2, -1, -2)
          .addComponent(browseButton))
        .addGap(18, 18, 18)
        .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel2)
          .addComponent(txtTableName, -2, -1, -2)
          .addComponent(closeButton))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addGroup(browsePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(previewButton, -2, -1, -2)
            .addComponent(importButton)
            .addComponent(progressButton))
          .addComponent(importProgressBar, -2, 23, -2))));

    splitPane.setLeftComponent(browsePanel);

    previewPane.setLayout(new BorderLayout());
    splitPane.setRightComponent(previewPane);

    // The panel holds only the split pane, which grows from a preferred height of 128 to any
    // height.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(splitPane));
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(splitPane, -1, 128, 32767));
  }
}
