/*
 * Turns JSON text into image-effect data and pack listings, and writes pack listings back to JSON.
 * parseBaseEffect checks the engine block's power and version against ActionEngine. buildActions
 * then sends each entry of the actions array to one build method chosen by its type string, and
 * that method reads an optional target and a param object into an Action. parsePacks reads a packs
 * array into three lists ordered as TYPE_STRINGS, and populatePack writes one EffectPack back in
 * the same key layout. Small helpers convert hex colour strings, percentages and 256-entry channel
 * tables, and levels tables are cached in a static map shared by every call.
 */
package com.calridor.Effects;

import com.calridor.ActionEngine.Action;
import com.calridor.ActionEngine.ActionEngine;
import com.calridor.ActionEngine.AdjustBrightness;
import com.calridor.ActionEngine.AdjustContrast;
import com.calridor.ActionEngine.AdjustSaturation;
import com.calridor.ActionEngine.Blur;
import com.calridor.ActionEngine.BoxBlur;
import com.calridor.ActionEngine.Colorize;
import com.calridor.ActionEngine.Copy;
import com.calridor.ActionEngine.Desaturate;
import com.calridor.ActionEngine.Duplicate;
import com.calridor.ActionEngine.Fill;
import com.calridor.ActionEngine.Gradient;
import com.calridor.ActionEngine.Invert;
import com.calridor.ActionEngine.Lookup;
import com.calridor.ActionEngine.Mapping;
import com.calridor.ActionEngine.MergeDown;
import com.calridor.ActionEngine.Noise;
import com.calridor.ActionEngine.Pixelate;
import com.calridor.ActionEngine.Sharpen;
import com.calridor.ActionEngine.Threshold;
import com.calridor.ActionEngine.Vignette;
import com.calridor.ActionEngine.WaterDown;
import com.calridor.Errors.OldActionEngineException;
import com.calridor.Processing.BlendMode;
import com.calridor.Processing.ChannelMap;
import com.calridor.Processing.FitMode;
import com.calridor.Utilities.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Handles parsing of JSON strings to produce effect,
 * overlay, and border packs.
 */
public class Parser {
    /**
     * Keys of each pack object, read by parsePacks and written by populatePack; NAME is also the
     * effect name and VERSION the engine version read by parseBaseEffect.
     */
    public static final String ID = "id";
    public static final String AID = "aid";
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String CREATED_TIME = "created";
    public static final String UPDATED_TIME = "updated";
    public static final String CONTENT = "content";
    public static final String ENGINE = "engine";
    public static final String EFFECTS_LOCATION = "location";

    /**
     * PACKS is the top-level array read by getPacks. TYPE is read as the pack kind, as each
     * action's kind and as the gradient kind.
     */
    private static final String PACKS = "packs";
    private static final String TYPE = "type";
    private static final String ACTIONS = "actions";
    public static final String POWER = "power";

    /**
     * Values of an action's type field, each matched exactly and case-sensitively in buildActions
     * to one build method; LEVELS also yields a Mapping action, like MAPPING.
     */
    private static final String ACTION_TARGET = "target";
    private static final String ACTION_PARAM = "param";
    private static final String ACTION_DUPLICATE = "duplicate";
    private static final String ACTION_MERGE = "merge";
    private static final String ACTION_MAPPING = "mapping";
    private static final String ACTION_BLUR = "blur";
    private static final String ACTION_COLORIZE = "colorize";
    private static final String ACTION_BRIGHTNESS = "brightness";
    private static final String ACTION_LOOKUP = "lookup";
    private static final String ACTION_SATURATION = "saturation";
    private static final String ACTION_DESATURATE = "desaturate";
    private static final String ACTION_CONTRAST = "contrast";
    private static final String ACTION_NOISE = "noise";
    private static final String ACTION_THRESHOLD = "threshold";
    private static final String ACTION_BOXBLUR = "boxblur";
    private static final String ACTION_WATERDOWN = "waterdown";
    private static final String ACTION_INVERT = "invert";
    private static final String ACTION_GRADIENT = "gradient";
    private static final String ACTION_LEVELS = "levels";
    private static final String ACTION_VIGNETTE = "vignette";
    private static final String ACTION_COPY = "copy";
    private static final String ACTION_FILL = "fill";
    private static final String ACTION_PIXELATE = "pixelate";
    private static final String ACTION_SHARPEN = "sharpen";

    /**
     * Blend names accepted by getBlendMode; NORMAL has no name here and is what any other string
     * gives.
     */
    public static final String PARAM_MULTIPLY = "multiply";
    public static final String PARAM_OVERLAY = "overlay";
    public static final String PARAM_ADD = "add";
    public static final String PARAM_LIGHTEN = "lighten";
    public static final String PARAM_SCREEN = "screen";
    public static final String PARAM_LAYER = "layer";
    public static final String PARAM_SOFTLIGHT = "softlight";
    public static final String PARAM_DARKEN = "darken";
    public static final String PARAM_HARDLIGHT = "hardlight";

    /**
     * Fit names for getFitMode, which tests only CUT and FIXED, so STRETCH is reached through its
     * default.
     */
    public static final String PARAM_STRETCH = "stretch";
    public static final String PARAM_CUT = "cut";
    public static final String PARAM_FIXED = "fixed";

    /**
     * Keys inside an action's param object; which ones are required depends on the build method.
     */
    private static final String PARAM_RED = "red";
    private static final String PARAM_GREEN = "green";
    private static final String PARAM_BLUE = "blue";
    private static final String PARAM_HUE = "hue";
    private static final String PARAM_OPACITY = "opacity";
    private static final String PARAM_BLEND = "blend";
    private static final String PARAM_AMOUNT = "amount";
    private static final String PARAM_MASK = "mask";
    private static final String PARAM_MIN = "min";
    private static final String PARAM_MAX = "max";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_QUALITY = "quality";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_X = "x";
    private static final String PARAM_Y = "y";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_TX = "tx";
    private static final String PARAM_TY = "ty";
    private static final String PARAM_SCALE = "scale";

    private static final String PARAM_COLOR = "color";

    private static final String PARAM_DATA = "data";

    private static final String PARAM_COLORS = "colors";
    private static final String PARAM_ALPHAS = "alphas";
    private static final String PARAM_RATIOS = "ratios";
    private static final String PARAM_ROTATION = "rotation";

    /**
     * Accepted values of a gradient's type field.
     */
    private static final String PARAM_LINEAR = "linear";
    private static final String PARAM_RADIAL = "radial";

    // Invert 255.
    private static final float INVERT255 = 1.0f / 255;

    // Constant types of effect packs.
    private static final String TYPE_STRINGS[] = { "effect",
            "overlay", "border" };

    /**
     * Cache for buildLevels, keyed first by min and then by max, so each min/max pair computes its
     * tables once per class load and later actions reuse the same table object.
     */
    private static HashMap<Integer, HashMap<Integer, Mapping.ChannelTable>> sLevelMaps;

    // Builds a Base.Data object from a JSON string.
    public static Base.Data parseBaseEffect(String data) throws OldActionEngineException {
        try {
            JSONObject json = new JSONObject(data);

            // Parse action engine information.
            JSONObject engine = json.getJSONObject(ENGINE);
            // A missing engine object or power key throws JSONException, which is caught below, so
            // that case returns null instead of throwing OldActionEngineException. The power
            // comparison ignores case.
            String power = engine.getString(POWER);
            if (! ActionEngine.POWER.equalsIgnoreCase(power)) {
                throw new OldActionEngineException("Action engine power does not match.");
            }

            // Data requiring a newer engine version is not supported.
            int version = engine.getInt(VERSION);
            // Only engine versions up to ActionEngine.VERSION are accepted. A newer version throws
            // instead of returning null, so callers can tell an outdated engine apart from
            // malformed data.
            if (ActionEngine.VERSION < version) {
                throw new OldActionEngineException("Action engine is older than required.");
            }

            // Any JSONException from a single action, including an unknown action type, or a
            // malformed colour drops the whole effect, and the method returns null.
            return new Base.Data(json.getString(NAME), buildActions(json.getJSONArray(ACTIONS)));
        } catch (JSONException | NumberFormatException e) {
            // Logged at warning level; the null result is the caller's only sign of malformed
            // data.
            LogUtil.w("Parse base effect: " + e.toString());
            return null;
        }
    }

    /**
     * Returns the top-level packs array, or null after logging when the text is not a JSON object
     * or has no packs array.
     */
    public static JSONArray getPacks(String data) {
        try {
            return (new JSONObject(data)).getJSONArray(PACKS);
        } catch (JSONException e) {
            LogUtil.w(e.getLocalizedMessage());
            return null;
        }
    }

    /*
     * Parses a list of JSON data.
     *
     * @param jsonArray
     *         The JSONArray object containing pack information.
     * @param builtins
     *         A list where packs identified by the AID field will be stored.
     *
     * @return A List of EffectPackList objects.
     */
    public static List<EffectPackList> parsePacks(JSONArray jsonArray,
            List<EffectPack> builtins) {
        // One empty list per TYPE_STRINGS entry, so the result has three lists even for an empty
        // input array, and index k holds packs whose type is TYPE_STRINGS[k].
        List<EffectPackList> result = new ArrayList<EffectPackList>();
        for (int i = 0; i < TYPE_STRINGS.length; i++) {
            result.add(new EffectPackList(new ArrayList<EffectPack>()));
        }

        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            // The try covers one pack: a missing or mistyped required field logs and skips only
            // that pack, and the loop goes on with the next.
            try {
                JSONObject jsonPack = jsonArray.getJSONObject(i);
                // optString gives an empty string for a missing id, so a missing id and an empty
                // one are both handled by the check below.
                String id = jsonPack.optString(ID);
                boolean isBuiltin = false;

                // Use the AID field if id is not found.
                if (id.length() == 0) {
                    // If aid is also missing, getString throws and the pack is skipped. A pack
                    // found through aid is marked builtin.
                    id = jsonPack.getString(AID);
                    isBuiltin = true;
                }

                String name = jsonPack.getString(NAME);
                JSONArray contentNames = jsonPack.getJSONArray(CONTENT);
                int jsonSize = contentNames.length();
                // version, created and updated are required; if any is missing or not numeric, the
                // pack is skipped.
                int jsonVersion = jsonPack.getInt(VERSION);

                // Get the creation and update time.
                long createdTime =
                        jsonPack.getLong(CREATED_TIME);
                long updatedTime =
                        jsonPack.getLong(UPDATED_TIME);
                // A missing location defaults to 1; populatePack writes the key only for location
                // 0.
                int location = jsonPack.optInt(EFFECTS_LOCATION, 1);
                String[] allNames = new String[jsonSize];
                for (int k = 0; k < jsonSize; k++) {
                    allNames[k] = contentNames.getString(k);
                }

                // Check the type of effect pack. Then add to type-specific list.
                String type = jsonPack.getString(TYPE);
                // The pack's type number is its index in TYPE_STRINGS. A type matching no entry
                // falls out of the loop, so the pack is dropped without any log.
                for (int k = 0; k < TYPE_STRINGS.length; k++) {
                    if (TYPE_STRINGS[k].equals(type)) {
                        EffectPack packData = new EffectPack(k, jsonVersion, name, id,
                                createdTime, updatedTime, allNames, location);
                        result.get(k).add(packData);
                        // The same EffectPack object goes into both lists. builtins must be
                        // non-null whenever a pack uses aid, because only JSONException is caught
                        // here.
                        if (isBuiltin) {
                            builtins.add(packData);
                        }

                        break;
                    }
                }
            } catch (JSONException e) {
                LogUtil.w(e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Parses a whole document and returns null only when getPacks does; builtin packs are gathered
     * into a throwaway list and lost.
     */
    public static List<EffectPackList> parsePacks(String data) {
        JSONArray array = getPacks(data);
        return array == null ? null : parsePacks(array,
                new ArrayList<EffectPack>());
    }

    /**
     * Parse a flat JSON array into an int[].
     *
     * @param jsonArray The flat JSONArray object containing integers.
     * @return The int[] that was created.
     */
    private static int[] getArray(final JSONArray jsonArray) throws JSONException {
        // An element that is not a number makes getInt throw JSONException, which propagates to
        // the build method and then to parseBaseEffect.
        int size = jsonArray.length();
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = jsonArray.getInt(i);
        }

        return result;
    }

    /**
     * Parse a flat JSON array into a float[].
     *
     * @param jsonArray The flat JSONArray object containing floats.
     * @return The float[] that was created.
     */
    private static float[] getFloatArray(final JSONArray jsonArray) throws JSONException {
        int size = jsonArray.length();
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            // Each value is read as a double and narrowed to float.
            result[i] = (float) jsonArray.getDouble(i);
        }

        return result;
    }

    /**
     * Shifts the first 256 entries left by bitNum in place and returns the same array; with bitNum
     * 16, entry 0x7F becomes 0x7F0000. Fewer than 256 entries throws
     * ArrayIndexOutOfBoundsException, which parseBaseEffect does not catch, and entries past index
     * 255 stay unshifted.
     */
    private static int[] computePaletteArray(int[] array, int bitNum) {
        for (int i = 0; i < 256; i++) {
            array[i] = array[i] << bitNum;
        }

        return array;
    }

    // Gets the palette array from the JSON array. Expects the size to be 256
    // values.
    private static int[] getMappingArray(JSONArray jsonArray, int bit) throws JSONException {
        // Null in gives null out; otherwise the table is parsed and then shifted, so the caller's
        // bit count decides where each channel sits in a packed int.
        return jsonArray != null ? computePaletteArray(getArray(jsonArray), bit) : null;
    }

    // Get a Java color using the Actions Engine color method. The string is
    // parsed as an opaque color. It should be of the form "0xXXXXXX" where XX
    // are individual bytes. e.g. 0x08F4AA.
    private static int getOpaqueColor(String hexColor) {
        // Force the alpha channel to fully opaque.
        return getColor(hexColor) | 0xff000000;
    }

    // Get a Java color using the Actions Engine color method. The string is
    // parsed as hexadecimal after the two-character "0x" prefix.
    private static int getColor(String argbColor) {
        // Read as a long, so an eight-digit string starting with 8 to F keeps its top bits; a
        // malformed one throws NumberFormatException. Example: "0x08F4AA" gives 0x08F4AA.
        return (int) Long.parseLong(argbColor.substring(2), 16);
    }

    /**
     * Builds a Mapping from three explicit tables in param, shifted by 16, 8 and 0 for red, green
     * and blue, the same shifts buildLevels uses for its computed tables. All three arrays are
     * required.
     */
    private static Action buildMapping(JSONObject json) throws JSONException {
        // A missing target gives INDEX_NONE. Every builder below uses the same default.
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);

        int[] red = getMappingArray(paramJson.getJSONArray(PARAM_RED), 16);
        int[] green = getMappingArray(paramJson.getJSONArray(PARAM_GREEN), 8);
        int[] blue = getMappingArray(paramJson.getJSONArray(PARAM_BLUE), 0);

        return new Mapping(target, new Mapping.ChannelTable(red, green, blue));
    }

    private static Action buildDuplicate(JSONObject json) {
        // Duplicate reads only the target; no param object is needed.
        return new Duplicate(json.optInt(ACTION_TARGET, Action.INDEX_NONE));
    }

    /**
     * Maps a blend name by exact, case-sensitive match. Null, empty or unknown names give NORMAL:
     * "Multiply" gives NORMAL, while "multiply" gives MULTIPLY.
     */
    public static BlendMode getBlendMode(String paramBlend) {
        BlendMode blend = BlendMode.NORMAL;
        if (PARAM_MULTIPLY.equals(paramBlend)) {
            blend = BlendMode.MULTIPLY;
        } else if (PARAM_OVERLAY.equals(paramBlend)) {
            blend = BlendMode.OVERLAY;
        } else if (PARAM_ADD.equals(paramBlend)) {
            blend = BlendMode.ADD;
        } else if (PARAM_LIGHTEN.equals(paramBlend)) {
            blend = BlendMode.LIGHTEN;
        } else if (PARAM_SCREEN.equals(paramBlend)) {
            blend = BlendMode.SCREEN;
        } else if (PARAM_LAYER.equals(paramBlend)) {
            blend = BlendMode.LAYER;
        } else if (PARAM_SOFTLIGHT.equals(paramBlend)) {
            blend = BlendMode.SOFTLIGHT;
        } else if (PARAM_DARKEN.equals(paramBlend)) {
            blend = BlendMode.DARKEN;
        } else if (PARAM_HARDLIGHT.equals(paramBlend)) {
            blend = BlendMode.HARDLIGHT;
        }

        return blend;
    }

    /**
     * Null, unknown and "stretch" all give STRETCH; matching is case-sensitive.
     */
    public static FitMode getFitMode(String paramFit) {
        FitMode fit = FitMode.STRETCH;
        if (PARAM_CUT.equals(paramFit)) {
            fit = FitMode.CUT;
        } else if (PARAM_FIXED.equals(paramFit)) {
            fit = FitMode.FIXED;
        }

        return fit;
    }

    private static Action buildMergeDown(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // A missing blend key gives an empty string and so NORMAL.
        BlendMode blend = getBlendMode(paramJson.optString(PARAM_BLEND));
        // Opacity is a percentage scaled to 0-255 and truncated: the default 100 gives 255 and 0
        // gives 0. Values outside 0-100 are not clamped.
        int opacity = (int) (paramJson.optInt(PARAM_OPACITY, 100)
                * 255 * 0.01f);
        // A missing mask gives MergeDown.MASK_NONE.
        int mask = paramJson.optInt(PARAM_MASK, MergeDown.MASK_NONE);

        return new MergeDown(target, blend, opacity, mask);
    }

    private static Action buildAdjustContrast(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // Percent to fraction: 50 becomes 0.5 and -100 becomes -1.0; amount is required.
        float amount = paramJson.getInt(PARAM_AMOUNT) * 0.01f;

        return new AdjustContrast(target, amount);
    }

    private static Action buildInvert(JSONObject json) {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);

        return new Invert(target);
    }

    private static Action buildDesaturate(JSONObject json) {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);

        return new Desaturate(target);
    }

    private static Action buildAdjustSaturation(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // Percent offset from 1: -100 gives 0, 0 gives 1 and 50 gives 1.5.
        float amount = paramJson.getInt(PARAM_AMOUNT) * 0.01f + 1;

        return new AdjustSaturation(target, amount);
    }

    private static Action buildBlur(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // Both amount and quality are required; either one missing throws JSONException and drops
        // the effect.
        int amount = paramJson.getInt(PARAM_AMOUNT);
        int quality = paramJson.getInt(PARAM_QUALITY);

        return new Blur(target, amount, quality);
    }

    private static Action buildBoxBlur(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // amount is required and passed through unscaled.
        int amount = paramJson.getInt(PARAM_AMOUNT);

        return new BoxBlur(target, amount);
    }

    private static Action buildGradient(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // colors, alphas, ratios and type are required in param; only rotation is optional.
        JSONArray colors = paramJson.getJSONArray(PARAM_COLORS);
        int size = colors.length();
        int[] colorList = new int[size];

        for (int i = 0; i < size; i++) {
            // Each string goes through getColor, so bad hex throws NumberFormatException, which
            // parseBaseEffect also catches.
            colorList[i] = getColor(colors.getString(i));
        }

        // alphas needs at least as many entries as colors, because the loop below indexes it by
        // the colour count.
        float[] alphas = getFloatArray(paramJson.getJSONArray(PARAM_ALPHAS));

        for (int i = 0; i < size; i++) {
            // Each alpha from 0 to 1 becomes the top byte and is ORed in. With alpha 0.5, (int)
            // 127.5 gives 127, so 0x08F4AA becomes 0x7F08F4AA. An eight-digit colour that already
            // carries alpha bits is merged with them, not replaced.
            colorList[i] = colorList[i] | (((int) (255 * alphas[i])) << 24);
        }

        JSONArray ratioArray = paramJson.getJSONArray(PARAM_RATIOS);
        // ratios has its own length, independent of the colour count.
        size = ratioArray.length();
        float[] ratios = new float[size];

        for (int i = 0; i < size; i++) {
            // Ratios are integers from 0 to 255 scaled to 0-1: 255 gives 1.0 and 51 gives 0.2.
            ratios[i] = ratioArray.getInt(i) * INVERT255;
        }

        // Get the gradient type.
        int type = Gradient.RADIAL;
        // type is required, but a value other than linear or radial keeps RADIAL.
        String typeString = paramJson.getString(TYPE);
        if (PARAM_LINEAR.equals(typeString)) {
            type = Gradient.LINEAR;
        } else if (PARAM_RADIAL.equals(typeString)) {
            type = Gradient.RADIAL;
        }

        // A missing rotation means 0.
        int rotation = paramJson.optInt(PARAM_ROTATION, 0);
        return new Gradient(target, type, rotation, colorList, ratios);
    }

    private static Action buildThreshold(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // value is required and passed through unscaled.
        int value = paramJson.getInt(PARAM_VALUE);

        return new Threshold(target, value);
    }

    private static Action buildColorize(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // hue is required and passed through unscaled.
        int hue = paramJson.getInt(PARAM_HUE);

        return new Colorize(target, hue);
    }

    private static Action buildAdjustBrightness(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // Percent to a 0-255 scale: 100 gives 255.0 and -40 gives -102.0, with no clamping.
        float amount = paramJson.getInt(PARAM_AMOUNT) * 2.55f;

        return new AdjustBrightness(target, amount);
    }

    private static Action buildNoise(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        int amount = paramJson.getInt(PARAM_AMOUNT);

        return new Noise(target, amount);
    }

    private static Action buildLookup(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // The table goes to Lookup at whatever length the JSON gives, with no 256-entry check or
        // shift, unlike buildMapping.
        int[] data = getArray(paramJson.getJSONArray(PARAM_DATA));

        return new Lookup(target, data);
    }

    private static Action buildWaterDown(JSONObject json) {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);

        // WaterDown reads only the target.
        return new WaterDown(target);
    }

    private static Action buildLevels(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // min and max are both required.
        int min = paramJson.getInt(PARAM_MIN);
        int max = paramJson.getInt(PARAM_MAX);

        Mapping.ChannelTable table = null;

        // Cache level tables by min and max.
        HashMap<Integer, Mapping.ChannelTable> levelsForMin = sLevelMaps.get(min);
        if (levelsForMin != null) {
            table = levelsForMin.get(max);
        }

        if (table == null) {
            // ChannelMap gets only the input range. computeArray is called with 16, 8 and 0, the
            // same shifts buildMapping applies to explicit tables.
            ChannelMap cm = new ChannelMap();
            cm.setMinIn(min);
            cm.setMaxIn(max);

            table = new Mapping.ChannelTable(cm.computeArray(16), cm.computeArray(8),
                    cm.computeArray(0));

            // The inner map is created on the first use of a min, and later max values for that
            // min are added to it.
            if (levelsForMin == null) {
                levelsForMin = new HashMap<Integer, Mapping.ChannelTable>();
                sLevelMaps.put(min, levelsForMin);
            }

            levelsForMin.put(max, table);
        }

        // Every Mapping built for the same min and max holds the same cached table object, so a
        // change to that table would affect each of them.
        return new Mapping(target, table);
    }

    private static Action buildVignette(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // getOpaqueColor forces the alpha byte to 0xFF, overriding any alpha digits in the string.
        int color = getOpaqueColor(paramJson.getString(PARAM_COLOR));
        int size = paramJson.getInt(PARAM_SIZE);

        return new Vignette(target, color, size);
    }

    private static Action buildCopy(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // The rectangle, tx and ty are required doubles; only scale has a default.
        double x = paramJson.getDouble(PARAM_X);
        double y = paramJson.getDouble(PARAM_Y);
        double width = paramJson.getDouble(PARAM_WIDTH);
        double height = paramJson.getDouble(PARAM_HEIGHT);
        // Scale defaults to 100.
        double scale = paramJson.optDouble(PARAM_SCALE, 100.0f);
        double tx = paramJson.getDouble(PARAM_TX);
        double ty = paramJson.getDouble(PARAM_TY);

        return new Copy(target, x, y, width, height, scale, tx, ty);
    }

    private static Action buildFill(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        double x = paramJson.getDouble(PARAM_X);
        double y = paramJson.getDouble(PARAM_Y);
        double width = paramJson.getDouble(PARAM_WIDTH);
        double height = paramJson.getDouble(PARAM_HEIGHT);
        // The colour is made opaque, as in buildVignette.
        int color = getOpaqueColor(paramJson.getString(PARAM_COLOR));

        return new Fill(target, x, y, width, height, color);
    }

    private static Action buildPixelate(JSONObject json) throws JSONException {
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);
        JSONObject paramJson = json.getJSONObject(ACTION_PARAM);
        // size is required and passed through unscaled.
        int size = paramJson.getInt(PARAM_SIZE);

        return new Pixelate(target, size);
    }

    private static Action buildSharpen(JSONObject json) throws JSONException {
        // Only the target is read; a param object is neither needed nor checked.
        int target = json.optInt(ACTION_TARGET, Action.INDEX_NONE);

        return new Sharpen(target);
    }

    /**
     * Builds one Action per entry, and the returned array keeps the JSON order index for index; an
     * empty array gives an empty result.
     */
    private static Action[] buildActions(JSONArray actions) throws JSONException {
        int size = actions.length();
        Action[] actionArray = new Action[size];
        for (int i = 0; i < size; i++) {
            JSONObject action = actions.getJSONObject(i);
            // A missing type key throws JSONException; the comparisons below are exact.
            String type = action.getString(TYPE);
            if (type.equals(ACTION_DUPLICATE)) {
                actionArray[i] = buildDuplicate(action);
            } else if (type.equals(ACTION_MERGE)) {
                actionArray[i] = buildMergeDown(action);
            } else if (type.equals(ACTION_MAPPING)) {
                actionArray[i] = buildMapping(action);
            } else if (type.equals(ACTION_BLUR)) {
                actionArray[i] = buildBlur(action);
            } else if (type.equals(ACTION_COLORIZE)) {
                actionArray[i] = buildColorize(action);
            } else if (type.equals(ACTION_BRIGHTNESS)) {
                actionArray[i] = buildAdjustBrightness(action);
            } else if (type.equals(ACTION_LOOKUP)) {
                actionArray[i] = buildLookup(action);
            } else if (type.equals(ACTION_SATURATION)) {
                actionArray[i] = buildAdjustSaturation(action);
            } else if (type.equals(ACTION_DESATURATE)) {
                actionArray[i] = buildDesaturate(action);
            } else if (type.equals(ACTION_CONTRAST)) {
                actionArray[i] = buildAdjustContrast(action);
            } else if (type.equals(ACTION_NOISE)) {
                actionArray[i] = buildNoise(action);
            } else if (type.equals(ACTION_THRESHOLD)) {
                actionArray[i] = buildThreshold(action);
            } else if (type.equals(ACTION_BOXBLUR)) {
                actionArray[i] = buildBoxBlur(action);
            } else if (type.equals(ACTION_WATERDOWN)) {
                actionArray[i] = buildWaterDown(action);
            } else if (type.equals(ACTION_INVERT)) {
                actionArray[i] = buildInvert(action);
            } else if (type.equals(ACTION_GRADIENT)) {
                actionArray[i] = buildGradient(action);
            } else if (type.equals(ACTION_LEVELS)) {
                actionArray[i] = buildLevels(action);
            } else if (type.equals(ACTION_VIGNETTE)) {
                actionArray[i] = buildVignette(action);
            } else if (type.equals(ACTION_COPY)) {
                actionArray[i] = buildCopy(action);
            } else if (type.equals(ACTION_FILL)) {
                actionArray[i] = buildFill(action);
            } else if (type.equals(ACTION_PIXELATE)) {
                actionArray[i] = buildPixelate(action);
            } else if (type.equals(ACTION_SHARPEN)) {
                actionArray[i] = buildSharpen(action);
            } else {
                // An unknown type aborts the whole list, so one bad entry discards every action
                // built before it.
                throw new JSONException("Unknown action type.");
            }
        }

        return actionArray;
    }

    /**
     * Puts information in a EffectPack object into a
     * JSON object of the pack form.
     *
     * @param pack
     *         The EffectPack object containing pack data.
     * @param jsonPack
     *         The JSON data object to fill.
     *
     */
    public static void populatePack(EffectPack pack, JSONObject jsonPack) {
        // Writes the keys parsePacks reads, but always under id and never aid, so a builtin pack
        // read back from this output is no longer marked builtin.
        try {
            jsonPack.put(NAME, pack.getName());
            jsonPack.put(ID, pack.getId());
            jsonPack.put(VERSION, pack.getVersion());
            // getType must be 0 to 2 to index TYPE_STRINGS; other values throw
            // ArrayIndexOutOfBoundsException, which the catch below does not handle.
            jsonPack.put(TYPE, Parser.TYPE_STRINGS[pack.getType()]);
            jsonPack.put(CREATED_TIME, pack.getCreatedTime());
            jsonPack.put(UPDATED_TIME, pack.getUpdatedTime());
            // Location is written only when it is 0. For any other location the key is left out,
            // and parsePacks reads the pack back with location 1.
            if (pack.getLocation() == 0) {
                jsonPack.put(EFFECTS_LOCATION, pack.getLocation());
            }

            JSONArray array = new JSONArray();
            String[] effectNames = pack.getEffectNames();
            // Effect names go into content in array order.
            for (String name : effectNames) {
                array.put(name);
            }

            jsonPack.put(CONTENT, array);
        } catch (JSONException e) {
            // The exception is printed, and jsonPack keeps whatever keys were put before the
            // failure.
            e.printStackTrace();
        }
    }

    static {
        // Created once at class load, before any buildLevels call can read it.
        sLevelMaps = new HashMap<Integer, HashMap<Integer, Mapping.ChannelTable>>();
    }
}
