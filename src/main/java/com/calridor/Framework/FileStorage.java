/*
 * Persists effect packs as JSON files through StorageUtility: a server manifest, an
 * installed-packs manifest, and a properties file that holds per-pack and per-effect visibility
 * and starred flags. Each manifest is read from its file, and when that file is absent or yields
 * no packs, from a bundled raw resource that is then copied to the file. loadInstalledPacks keeps
 * the installed manifest in mPacks, which installPack and uninstallPack edit and write back, so it
 * must run before them. Packs that the parser reports as needing migration get the fixed table
 * from getMigrateMap, after which the affected installed manifest is rewritten or deleted.
 */
package com.calridor.Framework;

import android.content.Context;

import com.calridor.Effects.Effect;
import com.calridor.Effects.EffectPack;
import com.calridor.Effects.EffectPackList;
import com.calridor.Effects.Effects;
import com.calridor.Effects.Parser;
import com.calridor.R;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.StorageUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage for effects based on static packs.
 */
public class FileStorage implements EffectsStorage {
    /**
     * Short keys used in the properties file: s marks a starred effect, v holds visibility, and e
     * holds a pack's map of per-effect entries.
     */
    private static final String STARRED = "s";
    private static final String VISIBILITY = "v";
    private static final String EFFECTS = "e";

    /**
     * Flags are stored as ints rather than booleans, and updateProperties reads them back with
     * optInt and compares them with TRUE.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;

    /**
     * In-memory copy of the installed manifest's pack array. It stays null until
     * loadInstalledPacks runs, and uninstallPack and the migration path replace it wholesale.
     */
    private JSONArray mPacks;

    /**
     * Parses the server manifest. If any pack needs migration, it applies the table to those packs
     * and deletes the installed manifest, so the next loadInstalledPacks falls back to the bundled
     * installed resource and rewrites the file from it.
     */
    @Override
    public List<EffectPackList> loadServerPacks(Context context) {
        JSONArray packs;
        // Filled by Parser.parsePacks with the packs that still need migrate called on them.
        List<EffectPack> migrated = new ArrayList<EffectPack>();

        File serverManifest = StorageUtility.getServerManifest(context);
        packs = loadManifest(context, serverManifest, R.raw.server);
        List<EffectPackList> lists = Parser.parsePacks(packs, migrated);

        if (migrated.size() > 0) {
            Map<String, String> migrateMap = getMigrateMap();
            for (EffectPack pack : migrated) {
                // Migrate the ids of the packs before inflating packs
                pack.migrate(migrateMap);
            }
            File installedManifest = StorageUtility.getInstalledManifest(context);
            installedManifest.delete();
        }
        
        return lists;
    }

    /**
     * Loads the installed packs from the manifest.
     * @param context An application context.
     * @return List of pack lists loaded.
     */
    @Override
    public List<EffectPackList> loadInstalledPacks(Context context) {
        // This is the only place mPacks is loaded from disk, so installPack, uninstallPack and
        // findPack depend on this call having run first.
        File manifest = StorageUtility.getInstalledManifest(context);
        mPacks = loadManifest(context, manifest, R.raw.installed);

        List<EffectPack> migrated = new ArrayList<EffectPack>();
        List<EffectPackList> lists = Parser.parsePacks(mPacks, migrated);

        // All installed packs
        for(EffectPackList list : lists){
            for (EffectPack pack : list) {
                // Every pack read from the installed manifest is flagged installed before the
                // stored properties are applied to it.
                pack.setInstalled();
            }
        }

        // Update properties
        updateProperties(context, lists);

        // Properties were applied above using the ids as parsed, before migrate ran.
        // saveProperties below writes them keyed by getId() as it returns after migrate, so the
        // properties file follows the migrated packs.
        if (migrated.size() > 0) {
            Map<String, String> migrateMap = getMigrateMap();
            for (EffectPack pack : migrated) {
                // Migrate the ids of the packs before inflating packs
                pack.migrate(migrateMap);
            }
            
            // Save a migrated installed file.
            JSONArray migratedPacks = new JSONArray();
            // The whole manifest is rebuilt from every pack in lists, not just the migrated ones,
            // so the saved file reflects all parsed packs after migration.
            for(EffectPackList list : lists){
                for (EffectPack pack : list) {
                    JSONObject jsonpack = new JSONObject();
                    Parser.populatePack(pack, jsonpack);
                    migratedPacks.put(jsonpack);
                }
            }
            mPacks = migratedPacks;
            // A failed manifest save is only logged. The properties file is still rewritten below,
            // and the migrated lists are returned either way.
            try {
                saveInstalledPacks(context);
            } catch (JSONException e) {
                LogUtil.w("Save migrated packs failed " + e.toString());
            } catch (IOException e) {
                LogUtil.w("Save migrated packs failed " + e.toString());
            }

            // Save a migrated properties file.
            saveProperties(context, lists);
        }

        return lists;
    }

    /**
     * Fixed table from dotted identifiers to the strings paired with them. It is built fresh on
     * each call and used only when parsePacks reports packs needing migration.
     */
    private Map<String, String> getMigrateMap() {
        HashMap<String, String> result = new HashMap<String, String> ();
        result.put("calridor.general.overlay.bokeh", "4ea40eabf92ea16bc900000a");
        result.put("calridor.general.overlay.canvas", "4ea40eabf92ea16bc9000007");
        result.put("calridor.general.overlay.chem_burn", "4ea40eabf92ea16bc9000005");
        result.put("calridor.general.overlay.color_correction", "4ea40eabf92ea16bc900000b");
        result.put("calridor.general.border.default", "4ea40eabf92ea16bc9000003");
        result.put("calridor.general.effect.default", "4ea40eabf92ea16bc900000f");
        result.put("calridor.general.overlay.default", "4ea40eabf92ea16bc900000c");
        result.put("calridor.general.border.film", "4ea40eabf92ea16bc9000001");
        result.put("calridor.general.overlay.fireworks", "4f0b2b43d535cf6c2800000a");
        result.put("calridor.general.overlay.flame", "4ee33d349d29c970d7000006");
        result.put("calridor.general.border.grunge", "4ea40eabf92ea16bc9000002");
        result.put("calridor.general.border.ink", "4ebfdf819d29c918f1000009");
        result.put("calridor.general.overlay.leaking_hd", "4f4dc6dd9d29c95171000010");
        result.put("calridor.general.overlay.leaks", "4ea40eabf92ea16bc9000006");
        result.put("calridor.general.overlay.light_paint", "4f02267cd535cf588a000016");
        result.put("calridor.general.overlay.neon", "4ee220caec8d8327a4000007");
        result.put("calridor.general.overlay.paper", "4f086573ec8d832bb2000007");
        result.put("calridor.general.border.pattern", "4f0a2544d535cf5a2700001a");
        result.put("calridor.general.overlay.retro_poster", "4ea40eabf92ea16bc9000009");
        result.put("calridor.general.border.ripped_paper", "4f08681cec8d835a2c000033");
        result.put("calridor.general.border.rounded_corner", "4ea40eabf92ea16bc9000004");
        result.put("calridor.general.overlay.smoke", "4ec190979d29c90811000001");
        result.put("calridor.general.effect.soft", "4ea40eabf92ea16bc900000e");
        result.put("calridor.general.overlay.space", "4f0b34ceec8d837fb2000035");
        result.put("calridor.general.border.squared", "4f15704e9d29c95b3e000016");
        result.put("calridor.general.effect.subtle", "4ea40eabf92ea16bc900000d");
        result.put("calridor.general.overlay.tie_dye", "4f033565f92ea16756000013");
        result.put("calridor.general.effect.too_old", "4f2b15349d29c94bf7000008");
        result.put("calridor.general.effect.unicolor", "4f2c43fb9d29c94c9100002a");
        result.put("calridor.general.overlay.vignette", "4ea40eabf92ea16bc9000008");
        result.put("calridor.general.border.white_ripped", "4f09ca749d29c977d9000002");
        return result;
    }
    
    /**
     * Returns the file's packs when the file exists and parses to non-null. Otherwise it falls
     * back to the raw resource, which also overwrites the file.
     */
    private JSONArray loadManifest(Context context, final File manifest, final int rawId) {
        JSONArray packs = null;
        
        if(manifest.exists()) {
            packs = parseFile(manifest);
        }
        
        return (packs!=null)?packs:loadDefaultManifest(context, rawId, manifest);
    }

    /**
     * Loads the default manifest embedded into the apk.
     * @param context An application context.
     * @return Array of packs loaded. Null otherwise.
     */
    private JSONArray loadDefaultManifest(Context context, final int rawId, File writeTo) {
        // packs is assigned before the copy to writeTo, so a failed write still returns the parsed
        // packs. A read failure or null text returns null.
        JSONArray packs = null;
        try {
            String jsonString = StorageUtility.readRawTextResource(context, rawId);
            if (jsonString != null) {
                packs = Parser.getPacks(jsonString);
                // Save to file so the manifest is found there next time
                StorageUtility.writeStringToFile(writeTo, jsonString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packs;
    }
    
    /**
     * Returns null when reading throws IOException, which makes loadManifest use the bundled
     * resource instead.
     */
    private static JSONArray parseFile(File jsonFile) {
        String jsonString;
        try {
            jsonString = StorageUtility.readTextFile(jsonFile);
            return Parser.getPacks(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the server's text as the server manifest without parsing it; the next loadServerPacks
     * parses it.
     */
    @Override
    public void updateServerPacks(Context context, String jsonString) {
        try {
            File serverManifest = StorageUtility.getServerManifest(context);
            
            StorageUtility.writeStringToFile(serverManifest, jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the pack and either writes it over an existing entry with the same id or appends
     * it, then saves the whole installed manifest.
     */
    @Override
    public void installPack(Context context, EffectPack pack) {
        JSONObject jsonPack = new JSONObject();
        Parser.populatePack(pack, jsonPack);

        // Example: with three entries and a match at index 1, entry 1 is replaced. With no match,
        // index becomes 3, and JSONArray.put at index equal to length appends.
        int index = findPack(pack);
        if (index==-1) {
            // Insert the pack at the end if it doesn't exist
            index = mPacks.length();
        }

        try {
            mPacks.put(index, jsonPack);
            saveInstalledPacks(context);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array without any entry whose id equals the pack's id, so duplicates are
     * dropped too. If reading an entry throws, mPacks is left as it was and nothing is saved.
     */
    @Override
    public void uninstallPack(Context context, EffectPack pack) {
        int existing = mPacks.length();

        JSONArray newArray = new JSONArray();
        try {
            for (int i = 0; i < existing; i++) {
                JSONObject jsonPack = mPacks.getJSONObject(i);

                if (!jsonPack.getString(Parser.ID).equals(pack.getId())) {
                    newArray.put(jsonPack);
                }
            }
            mPacks = newArray;
            saveInstalledPacks(context);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only non-default values: a pack's v only when hidden, an effect's v only when hidden,
     * and an effect's s only when starred, with effects keyed by their index in the pack.
     */
    @Override
    public void saveProperties(Context context, List<EffectPackList> lists) {
        JSONObject packsProps = new JSONObject();

        for(EffectPackList list : lists){
            for (EffectPack pack : list) {
                // See if there is something to write
                JSONObject packProps = new JSONObject();

                // Visibility (Write false only)
                if (!pack.getVisibility()) {
                    try {
                        packProps.put(VISIBILITY, pack.getVisibility() ? TRUE : FALSE);
                    } catch (JSONException e) {
                        LogUtil.w(e.getLocalizedMessage());
                    }
                }

                JSONObject effectsProps = new JSONObject();
                Effects effects = pack.getEffects();
                // Example: a pack with id p whose effect 2 is hidden and starred gives
                // {"p":{"e":{"2":{"v":0,"s":1}}}}, while effects that are visible and unstarred
                // add nothing.
                for (int i = 0, s = effects.size(); i < s; i++) {
                    Effect effect = effects.getEffect(i);
                    boolean hidden = !effect.getVisibility();    // Only write if not visible
                    boolean starred = effect.getStarred();
                    if (hidden || starred) {
                        JSONObject effectProps = new JSONObject();
                        try {
                            if (hidden) {
                                effectProps.put(VISIBILITY, effect.getVisibility() ? TRUE : FALSE);
                            }
                            if (starred) {
                                effectProps.put(STARRED, effect.getStarred() ? TRUE : FALSE);
                            }
                            // Keys are positions, so stored properties are tied to effect order
                            // within a pack, not to a particular effect.
                            effectsProps.put(String.valueOf(i), effectProps);
                        } catch (JSONException e) {
                            LogUtil.w(e.getLocalizedMessage());
                        }
                    }
                }
                // Only write if it has something to write.
                if (effectsProps.length() > 0) {
                    try {
                        packProps.put(EFFECTS, effectsProps);
                    } catch (JSONException e) {
                        LogUtil.w(e.getLocalizedMessage());
                    }
                }

                // Only write if packProps has something to write.
                if (packProps.length() > 0) {
                    try {
                        packsProps.put(pack.getId(), packProps);
                    } catch (JSONException e) {
                        LogUtil.w(e.getLocalizedMessage());
                    }
                }
            }
        }
        File propertyFile = StorageUtility.getPropertyFile(context);
        try {
            // When nothing differs from the defaults, the file is still written as an empty
            // object, so earlier properties are cleared.
            if (packsProps.length() > 0){
                StorageUtility.writeStringToFile(propertyFile, packsProps.toString(4));
            } else {
                StorageUtility.writeStringToFile(propertyFile, "{}"); // Empty
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the property values from the properties file if it exists.
     * @param context An application context.
     */
    private void updateProperties(Context context, List<EffectPackList> lists) {
        // An IOException while reading the properties file leaves all packs untouched without
        // logging; malformed JSON is printed and likewise skipped.
        JSONObject properties = null;
        try {
            properties = loadProperties(context);

        } catch (IOException e) {
            return;

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        for(EffectPackList list : lists){
            for (EffectPack pack : list) {

                // Packs without an entry keep whatever values parsing gave them; they are not
                // reset.
                JSONObject packProps = properties.optJSONObject(pack.getId());
                if (packProps == null) {
                    continue;
                }
                
                // Update pack visibility
                pack.setVisibility((packProps.optInt(VISIBILITY, TRUE) == TRUE));

                JSONObject effectsProps = packProps.optJSONObject(EFFECTS);
                if (effectsProps == null) {
                    continue;
                }

                // Update effects
                Effects effects = pack.getEffects();
                for (int i = 0, s = effects.size(); i < s; i++) {
                    Effect effect = effects.getEffect(i);
                    // Each effect is looked up by its index as a string, matching saveProperties.
                    // A missing v reads as visible and a missing s as not starred, the defaults
                    // saveProperties omits.
                    JSONObject effectProps = effectsProps.optJSONObject(String.valueOf(i));
                    if (effectProps != null) {
                        effect.setVisibility((effectProps.optInt(VISIBILITY, TRUE) == TRUE));
                        effect.setStarred((effectProps.optInt(STARRED, FALSE) == TRUE));
                    }
                }
            }
        }
    }

    /**
     * Load the properties JSON string from properties file.
     * @param context An application context.
     * @return JSON object of the properties file.
     * @throws IOException Thrown if something went wrong while reading the file.
     * @throws JSONException Thrown if the file contains invalid JSON.
     */
    private JSONObject loadProperties(Context context) throws IOException, JSONException {
        File propertyFile = StorageUtility.getPropertyFile(context);
        String jsonStr;

        jsonStr = StorageUtility.readTextFile(propertyFile);
        return new JSONObject(jsonStr);
    }

    /**
     * Writes mPacks, indented four spaces and wrapped under a packs key, as the whole installed
     * manifest file. Callers decide whether exceptions are logged or printed.
     */
    private void saveInstalledPacks(Context context) throws JSONException, IOException {
        String output = mPacks.toString(4);

        // Wrap the array in a packs object
        output = "{" + "packs" + ":" + output + "}";

        StorageUtility.writeStringToFile(StorageUtility.getInstalledManifest(context), output);
    }

    /**
     * Linear scan that returns the index of the first entry whose id matches, or -1. A
     * JSONException on an entry ends the scan with -1.
     */
    private int findPack(EffectPack pack) {
        int foundIndex = -1;
        int index = 0;
        int existing = mPacks.length();

        try {
            while (index < existing && foundIndex == -1) {

                JSONObject jsonPack = mPacks.getJSONObject(index);

                if (jsonPack.getString(Parser.ID).equals(pack.getId())) {
                    foundIndex = index;
                }

                index++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return foundIndex;
    }
}
