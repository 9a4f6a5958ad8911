package com.calridor.ActionEngine;

/**
 * This class provides engine-related interfaces.
 */
public final class ActionEngine {
    /**
     * Engine version.
     */
    public static final int VERSION = 2;

    public static final String POWER = "v6";
    
    /**
     * Static, so it is shared by every engine in the process. No shown code sets it back to false.
     */
    private static boolean sIsPreview;
    
    /**
     * Determines whether current engine is used to generate preview or full.  
     * It can be used to determine the quality of certain effects.
     */
    public static boolean isPreview() {
        return sIsPreview;
    }
    
    /**
     * Marks the engine as being used to generate a preview.
     */
    public static void setIsPreview() {
        sIsPreview = true;
    }
}
