package com.calridor.output;

/**
 * A listener to notify when a save event is complete.
 */
public interface OnExportImmIoListener {
    void onImmioPreExecute();
    /**
     * Receives the exported image's URL, or an error message when the URL is empty.
     */
    void onImmioResult(String url, String errorMessage);
}
