/*
 * Holds the constant keys that OMaticInitializer hands to the analytics and advertising helpers.
 */
package calridor.OMatic;

/**
 * The Class OMaticConfig.
 *
 */
public final class OMaticConfig {
    public static final String FLURRY_KEY = "";

	public static final String MM_BANNER_APID = "YOUR_MM_BANNER_APID";
	public static final String MM_INTERSTITIAL_APID = "YOUR_MM_INTERSTITIAL_APID";
}
