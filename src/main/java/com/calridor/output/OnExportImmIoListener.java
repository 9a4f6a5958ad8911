package com.calridor.output;

/**
 * A listener to notify when a save event is complete.
 */
public interface OnExportImmIoListener {
    void onImmioPreExecute();
    /**
     * Receives the saved image's name and path.
     */
    void onImmioResult(String imgName, String imgPath);
}
