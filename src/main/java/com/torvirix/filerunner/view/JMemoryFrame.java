/*
 * A frame that restores its size and maximized state from the shared config under a tag, and saves
 * them back when a close is requested. The default close operation does nothing, so this frame's
 * own handling of a close is limited to that save. A listener is registered before the stored
 * values are read.
 */
package com.torvirix.filerunner.view;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class JMemoryFrame extends JFrame {
  private boolean sizeSet = false;
  /**
   * This is loaded once, at class initialization. If flash.png is missing, the exception from
   * IconUtils.getIcon makes initialization of this class fail.
   */
  private static final Image DEFAULT_ICON = IconUtils.getIcon("flash.png").getImage();

  public JMemoryFrame(String title, String tag) {
    super(title);
    setIconImage(DEFAULT_ICON);
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // Make the tag safe for use inside a config key
    String escapedTag = tag.replaceAll("[^a-zA-Z_ -]", "_");
    addWindowListener(new Listener(this, escapedTag));
    Config config = ConfigHandler.getConfig();
    boolean max = config.getBooleanConfigValue("viewConfig." + escapedTag + ".state", Boolean.FALSE);
    int width = config.getNumberConfigValue("viewConfig." + escapedTag + ".width", getWidth()).intValue();
    int height = config.getNumberConfigValue("viewConfig." + escapedTag + ".height", getHeight()).intValue();

    if (width > 0 && height > 0) {
      setSize(new Dimension(width, height));
      sizeSet = true;
    }
    // Maximizing also counts as a size set from settings, even when no positive width and height
    // were stored.
    if (max) {
      setExtendedState(JFrame.MAXIMIZED_BOTH);
      sizeSet = true;
    }
  }

  public void centerOnCorrectScreen(Frame parent) {
    // A throwaway frame on the parent's graphics configuration serves as the reference, so this
    // frame centers on the parent's screen. With no parent, the default configuration is used.
    setLocationRelativeTo(new JFrame(parent == null ? null : parent.getGraphicsConfiguration()));
  }

  public boolean isSizeSetFromSettings() {
    return sizeSet;
  }

  private class Listener extends WindowAdapter {
    private final JMemoryFrame frame;

    private final String tag;

    Listener(JMemoryFrame frame, String tag) {
      this.tag = tag;
      this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
      Config config = ConfigHandler.getConfig();
      // MAXIMIZED_BOTH combines the horizontal and vertical bits, so a frame maximized in either
      // direction alone is stored as maximized.
      config.setConfigValue("viewConfig." + tag + ".state", (JMemoryFrame.this.getExtendedState() & Frame.MAXIMIZED_BOTH) > 0);
      config.setConfigValue("viewConfig." + tag + ".width", frame.getWidth());
      config.setConfigValue("viewConfig." + tag + ".height", frame.getHeight());

      ConfigHandler.saveInBackground();
      // The listener removes itself, so a later closing event on the same frame does not save
      // again.
      frame.removeWindowListener(this);
    }
  }
}
