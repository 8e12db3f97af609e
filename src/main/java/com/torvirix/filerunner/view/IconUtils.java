/*
 * Loads icon images from class-path resources under a results/resources folder, which is resolved
 * relative to this class's package and has small and large subfolders.
 */
package com.torvirix.filerunner.view;

import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class IconUtils {
  
  public static ImageIcon getIcon(String filename) {
    // A missing resource gives a null stream, which ImageIO rejects. That and any read error are
    // rethrown unchecked with the file name.
    try (InputStream is = IconUtils.class.getResourceAsStream("results/resources/" + filename)) {
      return new ImageIcon(ImageIO.read(is));
    } catch (Exception e) {
      throw new RuntimeException("Cannot get icon for " + filename, e);
    }
  }

  public static URL getLargeIconUrl(String filename) {
    return IconUtils.class.getResource("results/resources/large/" + filename);
  }

  public static ImageIcon getSmallIcon(String filename) {
    return getIcon("small/" + filename);
  }

  public static ImageIcon getAnimatedIcon(String filename) {
    // A URL is used here rather than ImageIO so that every frame of an animated image is kept.
    URL url = IconUtils.class.getResource("results/resources/" + filename);
    return new ImageIcon(url);
  }

  public static ImageIcon getSmallAnimatedIcon(String filename) {
    return getAnimatedIcon("small/" + filename);
  }
}
