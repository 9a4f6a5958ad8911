/*
 * Groups string key constants, one naming the last manifest update time and three naming visit
 * times for the base, border and light packs.
 */
package com.calridor.Utilities;

public class Preferences {
    public static final String LAST_MANIFEST_UPDATE_TIME = "com.calridor.last.manifest.update.time";

    public static final String PACKS_VISIT_TIME_BASE = "packs.visit.time.base";
    public static final String PACKS_VISIT_TIME_BORDER = "packs.visit.time.border";
    public static final String PACKS_VISIT_TIME_LIGHT = "packs.visit.time.light";
}
