/*
 * Tells whether an effect source is built in or external and gives its file and preview paths.
 */
package com.calridor.Effects;

public interface Location {
    static final int BUILTIN = 0;
    static final int EXTERNAL = 1;

    int getLocation();
    String getPath();
    String getPreviewPath();
}
