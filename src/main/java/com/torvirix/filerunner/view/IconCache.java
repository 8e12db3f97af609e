/*
 * Memoizes icons from IconUtils in separate maps for small and regular icons, keyed by icon name.
 * flush empties every map.
 */
package com.torvirix.filerunner.view;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

public class IconCache {
    private static final String LARGE_PREFIX = "large";
    private static final String SMALL_PREFIX = "small";
    private static final String REGULAR_PREFIX = "";
    /**
     * The outer HashMap is written only in the static block, so later calls only read it, while
     * the inner ConcurrentHashMaps handle concurrent computeIfAbsent.
     */
    private static final Map<String, Map<String, ImageIcon>> imageCache;

    static {
        imageCache = new HashMap<>();
        imageCache.put(SMALL_PREFIX, new ConcurrentHashMap());
        imageCache.put(LARGE_PREFIX, new ConcurrentHashMap());
        imageCache.put(REGULAR_PREFIX, new ConcurrentHashMap());
    }
    public static void flush(){
        imageCache.get(SMALL_PREFIX).clear();
        imageCache.get(LARGE_PREFIX).clear();
        imageCache.get(REGULAR_PREFIX).clear();
    }
    public static ImageIcon getCachedSmallIcon(String icon) {
        // If IconUtils returns null, computeIfAbsent stores nothing, so the next call tries to
        // load the icon again.
        return imageCache.get(SMALL_PREFIX).computeIfAbsent(icon, f -> IconUtils.getSmallIcon(icon));
    }

    public static ImageIcon getCachedRegularIcon(String icon) {
        return imageCache.get(REGULAR_PREFIX).computeIfAbsent(icon, f -> IconUtils.getIcon(icon));
    }
}
