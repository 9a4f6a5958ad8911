package com.calridor.Utilities;

/**
 * Implementers supply the name under which their analytics object is reported.
 */
public interface AnalyticsHelper {

    /**
     * Return the Analytics name.
     * 
     * @return The name of Analytics object.
     */
    public String getAnalyticsName();
}
