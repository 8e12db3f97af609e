/*
 * A dialog that remembers its size under a tag the caller supplies. On construction it reads width
 * and height from the shared config and applies them, and each resize writes the new size back and
 * schedules a save. With a null tag none of this happens, and the size is left to the caller.
 */
package com.torvirix.filerunner.view;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.core.DialogView;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.TimeUnit;

public class JMemoryDialog extends DialogView {
  private final boolean sizeSet;

  public JMemoryDialog(Frame parent, String title, boolean modal, String tag) {
    super(parent, modal);
    setTitle(title);
    if (tag != null) {
      // Make the tag safe for use inside a config key
      String escapedTag = tag.replaceAll("[^a-zA-Z_ -]", "_");
      // Each resize updates the config values at once, but the save is handed to a background
      // runner under the "saveWindow" task name with a two-second delay rather than written on
      // every event.
      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          Config config = ConfigHandler.getConfig();
          config.setConfigValue("viewConfig." + escapedTag + ".width", getWidth());
          config.setConfigValue("viewConfig." + escapedTag + ".height", getHeight());
          AccumulatedBackgroundRunner.schedule(
              "saveWindow",
              ConfigHandler::saveInBackground,
              2, TimeUnit.SECONDS);
        }
      });

      Config config = ConfigHandler.getConfig();
      // The current size is the default, so with nothing stored the check below depends on whether
      // the dialog already has a positive size. A stored zero or negative value leaves the size
      // alone and sizeSet false.
      int width = config.getNumberConfigValue("viewConfig." + escapedTag + ".width", getWidth()).intValue();
      int height = config.getNumberConfigValue("viewConfig." + escapedTag + ".height", getHeight()).intValue();
      if (width > 0 && height > 0) {
        setSize(new Dimension(width, height));
        setPreferredSize(new Dimension(width, height));
        sizeSet = true;
      } else {
        sizeSet = false;
      }
    } else {
      sizeSet = false;
    }
  }

  public boolean isSizeSetFromSettings() {
    return sizeSet;
  }
}
