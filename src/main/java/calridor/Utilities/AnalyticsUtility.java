/*
 * Turns app actions into named analytics events, each with an optional map of string parameters.
 * Every public method is static and stateless: it builds a new HashMap, converts ids, effect types
 * and flags into fixed labels, and passes the event name and map to the inherited sendEventNamed.
 * The private helpers stringFromDestination and stringFromSaveSize are shared, so the same id is
 * labelled the same way in every event that reports it. No fields change at run time, so calls can
 * come in any order.
 */
package calridor.Utilities;

import com.calridor.Effects.Effect;
import com.calridor.R;
import com.calridor.Utilities.CommonAnalyticsUtility;
import com.calridor.Utilities.Utility;
import com.calridor.output.SaveUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only string constants and static senders. Every event goes through sendEventNamed from
 * CommonAnalyticsUtility, so how events are delivered, and what a null map means, is decided
 * there.
 */
public class AnalyticsUtility extends CommonAnalyticsUtility
{
  /**
   * Parameter key for sendSetAnalyticsStatus. Its value is capitalised "Yes" or "No", unlike the
   * "true"/"false" text that sendSetCameraMode and sendSaveSize send.
   */
  private static final String ANALYTICS_STRING_ANALYTICS_APPROVED = "approved";
  private static final String ANALYTICS_STRING_ANALYTICS_APPROVED_YES = "Yes";
  private static final String ANALYTICS_STRING_ANALYTICS_APPROVED_NO = "No";
  
  private static final String ANALYTICS_STRING_OPEN_SOURCE = "open_source";
  /**
   * These public values are meant for callers of sendOpenSource, which passes its argument through
   * without checking it. Any other string is sent as given.
   */
  public static final String ANALYTICS_STRING_OPEN_SOURCE_EXAMPLE = "example";
  public static final String ANALYTICS_STRING_OPEN_SOURCE_CAMERA = "camera";
  /**
   * Same text as ANALYTICS_STRING_SAVE_DESTINATION_GALLERY. The two are kept apart by their
   * parameter keys, open_source and destination.
   */
  public static final String ANALYTICS_STRING_OPEN_SOURCE_GALLERY = "photo_gallery";
  
  /**
   * Used both as the event name and as the single parameter key in sendOpenImageSize.
   */
  private static final String ANALYTICS_STRING_OPEN_IMAGE_SIZE = "image_size";
  
  private static final String ANALYTICS_STRING_PACK_NAME = "pack_name";
  private static final String ANALYTICS_STRING_EFFECT_TYPE = "effect_type";
  private static final String ANALYTICS_STRING_DEFAULT_SAVE_SIZE = "default_save_size";
  private static final String ANALYTICS_STRING_DEFAULT_SAVE_FOLDER = "default_save_folder";
  private static final String ANALYTICS_STRING_EFFECT_NAME = "effect_name";
  private static final String ANALYTICS_STRING_IS_CAMERA_MODE_ON = "is_camera_mode_on";
  
  /**
   * These three labels are parameter keys in sendSaveDestination and parameter values in
   * sendUninstall. Renaming one changes both events.
   */
  private static final String ANALYTICS_STRING_TYPE_BASE = "base";
  private static final String ANALYTICS_STRING_TYPE_LIGHT = "light";
  private static final String ANALYTICS_STRING_TYPE_BORDER = "border";
  /**
   * Stands in for a missing effect in the save event and for an unknown type in the uninstall
   * event. Note the capital N, unlike ANALYTICS_STRING_SAVE_SIZE_NONE.
   */
  private static final String ANALYTICS_STRING_TYPE_NONE = "None";
  
  private static final String ANALYTICS_STRING_SAVE = "save";
  private static final String ANALYTICS_STRING_SAVE_ERROR = "save_error";
  private static final String ANALYTICS_STRING_SAVE_IS_CROPPED = "is_cropped";
  private static final String ANALYTICS_STRING_SAVE_DESTINATION = "destination";
  private static final String ANALYTICS_STRING_SAVE_SIZE = "save_size";
  
  private static final String ANALYTICS_STRING_SAVE_DESTINATION_GALLERY = "photo_gallery";
  private static final String ANALYTICS_STRING_SAVE_DESTINATION_SHARE = "share";
  private static final String ANALYTICS_STRING_SAVE_DESTINATION_IMMIO = "immio";
  /**
   * Returned by stringFromDestination for any destination id it does not recognise.
   */
  private static final String ANALYTICS_STRING_SAVE_DESTINATION_UNKNOWN = "save_unknown";
  
  private static final String ANALYTICS_STRING_SAVE_SIZE_SMALL = "small";
  private static final String ANALYTICS_STRING_SAVE_SIZE_MEDIUM = "medium";
  private static final String ANALYTICS_STRING_SAVE_SIZE_LARGE = "large";
  private static final String ANALYTICS_STRING_SAVE_SIZE_NONE = "none";
  private static final String ANALYTICS_STRING_ERROR = "error";
  
  private static final String ANALYTICS_STRING_SAVE_SIZE_DIMENSIONS = "size_dimensions";
  private static final String ANALYTICS_STRING_SAVE_SIZE_DESCRIPTION = "size_description";
  
  
  private static final String ANALYTICS_STRING_APP_LAUNCHED = "app_launched";
  
  private static final String ANALYTICS_STRING_ACCEPT_CLICKED = "accept_agreement";
  private static final String ANALYTICS_STRING_REJECT_CLICKED = "reject_agreement";
  private static final String ANALYTICS_STRING_OPEN_LINK = "open_link";
  private static final String ANALYTICS_STRING_OPEN_ABOUT = "open_about";
  private static final String ANALYTICS_STRING_UNINSTALL = "uninstall";
  
  private static final String ANALYTICS_STRING_HIDE_UNKNOWN = "hide_unknown";
  private static final String ANALYTICS_STRING_HIDE_BASE = "hide_base";
  private static final String ANALYTICS_STRING_HIDE_LIGHT = "hide_light";
  private static final String ANALYTICS_STRING_HIDE_BORDER = "hide_border";
  private static final String ANALYTICS_STRING_HIDE_PACK = "hide_pack";
  
  private static final String ANALYTICS_STRING_UNHIDE_UNKNOWN = "unhide_unknown";
  private static final String ANALYTICS_STRING_UNHIDE_BASE = "unhide_base";
  private static final String ANALYTICS_STRING_UNHIDE_LIGHT = "unhide_light";
  private static final String ANALYTICS_STRING_UNHIDE_BORDER = "unhide_border";
  private static final String ANALYTICS_STRING_UNHIDE_PACK = "unhide_pack";
  
  private static final String ANALYTICS_STRING_FAVORITE_UNKNOWN = "favorite_unknown";
  private static final String ANALYTICS_STRING_FAVORITE_BASE = "favorite_base";
  private static final String ANALYTICS_STRING_FAVORITE_LIGHT = "favorite_light";
  private static final String ANALYTICS_STRING_FAVORITE_BORDER = "favorite_border";
  
  private static final String ANALYTICS_STRING_UNFAVORITE_UNKNOWN = "unfavorite_unknown";
  private static final String ANALYTICS_STRING_UNFAVORITE_BASE = "unfavorite_base";
  private static final String ANALYTICS_STRING_UNFAVORITE_LIGHT = "unfavorite_light";
  private static final String ANALYTICS_STRING_UNFAVORITE_BORDER = "unfavorite_border";
  
  private static final String ANALYTICS_STRING_STORE_UNKNOWN = "store_unknown";
  private static final String ANALYTICS_STRING_STORE_BASE = "store_base";
  private static final String ANALYTICS_STRING_STORE_LIGHT = "store_light";
  private static final String ANALYTICS_STRING_STORE_BORDER = "store_border";
  
  private static final String ANALYTICS_STRING_MYEFFECTS_UNKNOWN = "myeffects_unknown";
  private static final String ANALYTICS_STRING_MYEFFECTS_BASE = "myeffects_base";
  private static final String ANALYTICS_STRING_MYEFFECTS_LIGHT = "myeffects_light";
  private static final String ANALYTICS_STRING_MYEFFECTS_BORDER = "myeffects_border";
  
  private static final String ANALYTICS_STRING_SHUFFLE = "shuffle";
  
  /**
   * Event name for sendOpenSource; the source goes in the open_source parameter.
   */
  private static final String ANALYTICS_STRING_OPEN = "open";
  
  /**
   * Phase events are told apart by event name alone and carry no parameters. sendPhase picks one
   * of these names from a view id.
   */
  private static final String ANALYTICS_STRING_PHASE_SOURCE = "phase_source";
  private static final String ANALYTICS_STRING_PHASE_BASE = "phase_base";
  private static final String ANALYTICS_STRING_PHASE_LIGHT = "phase_light";
  private static final String ANALYTICS_STRING_PHASE_BORDER = "phase_border";
  private static final String ANALYTICS_STRING_PHASE_SAVE = "phase_save";
  private static final String ANALYTICS_STRING_PHASE_UNKNOWN = "phase_unknown";
  
  private static final String ANALYTICS_STRING_SETTING_SAVE_SIZE = "set_save_size";
  private static final String ANALYTICS_STRING_SETTING_SAVE_FOLDER = "set_save_folder";
  private static final String ANALYTICS_STRING_SETTING_ANALYTICS_APPROVAL = "approve_data_collection";
  private static final String ANALYTICS_STRING_SETTING_CAMERA_MODE = "set_camera_mode";
  
  private static final String ANALYTICS_STRING_CROP = "crop";
  
  
  /**
   * This event and the four below it carry no parameters, so null is passed as the map.
   */
  public static void sendAcceptClicked() {
    sendEventNamed(ANALYTICS_STRING_ACCEPT_CLICKED, null);
  }
  
  public static void sendRejectClicked() {
    sendEventNamed(ANALYTICS_STRING_REJECT_CLICKED, null);
  }
  
  public static void sendAppLaunched() {
    sendEventNamed(ANALYTICS_STRING_APP_LAUNCHED, null);
  }
  
  public static void sendOpenLink() {
    sendEventNamed(ANALYTICS_STRING_OPEN_LINK, null);
  }
  
  public static void sendOpenAbout() {
    sendEventNamed(ANALYTICS_STRING_OPEN_ABOUT, null);
  }
  
  /**
   * Sends one open event whose open_source value is the argument unchanged, normally one of the
   * public constants above.
   */
  public static void sendOpenSource(String openSourceStr) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_OPEN_SOURCE, openSourceStr);
    sendEventNamed(ANALYTICS_STRING_OPEN, params);
  }
  
  /**
   * Expects an array of at least two ints, width first. Only indices 0 and 1 are read, so extra
   * elements are ignored. A shorter array throws ArrayIndexOutOfBoundsException, and null throws
   * NullPointerException. For {1024, 768} the image_size value is "1024 * 768".
   */
  public static void sendOpenImageSize(int[] dimensions) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_OPEN_IMAGE_SIZE, dimensions[0] + " * " + dimensions[1]);
    sendEventNamed(ANALYTICS_STRING_OPEN_IMAGE_SIZE, params);
  }
  
  /**
   * phaseId is a view id, such as the clicked control, not a phase number. Any id not listed falls
   * to phase_unknown, so an event is always sent.
   */
  public static void sendPhase(int phaseId) {
    String phaseName = null;
    switch (phaseId) {
      // The back id comes from com.calridor.R and the others from calridor.OMatic.R. Both back and
      // restart report a return to the source phase.
      case R.id.back:
      case calridor.OMatic.R.id.restart:
        phaseName = ANALYTICS_STRING_PHASE_SOURCE;
        break;
      case calridor.OMatic.R.id.effects_base:
        phaseName = ANALYTICS_STRING_PHASE_BASE;
        break;
      case calridor.OMatic.R.id.effects_light:
        phaseName = ANALYTICS_STRING_PHASE_LIGHT;
        break;
      case calridor.OMatic.R.id.effects_border:
        phaseName = ANALYTICS_STRING_PHASE_BORDER;
        break;
      case calridor.OMatic.R.id.save:
        phaseName = ANALYTICS_STRING_PHASE_SAVE;
        break;
      default:
        phaseName = ANALYTICS_STRING_PHASE_UNKNOWN;
        break;
    }
    
    // phaseName is set in every branch, including default, so it is never null here.
    sendEventNamed(phaseName, null);
  }
  
  public static void sendShuffle() {
    sendEventNamed(ANALYTICS_STRING_SHUFFLE, null);
  }
  
  public static void sendCrop() {
    sendEventNamed(ANALYTICS_STRING_CROP, null);
  }
  
  /**
   * Sends one save event with four parameters: the destination label and the base, light and
   * border effect strings. A null effect string becomes "None", so every key always has a value.
   * For example, TYPE_SHARE with base "x" and light and border null gives destination=share,
   * base=x, light=None, border=None.
   */
  public static void sendSaveDestination(int destinationId, String baseEffectStr, String lightEffectStr, String borderEffectStr) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_SAVE_DESTINATION, stringFromDestination(destinationId));
    params.put(ANALYTICS_STRING_TYPE_BASE, baseEffectStr != null ? baseEffectStr : ANALYTICS_STRING_TYPE_NONE);
    params.put(ANALYTICS_STRING_TYPE_LIGHT, lightEffectStr != null ? lightEffectStr : ANALYTICS_STRING_TYPE_NONE);
    params.put(ANALYTICS_STRING_TYPE_BORDER, borderEffectStr != null ? borderEffectStr : ANALYTICS_STRING_TYPE_NONE);
    sendEventNamed(ANALYTICS_STRING_SAVE, params);
  }
  
  /**
   * saveSizeType and dimensionStr are stored unchanged, with no "None" fallback for null as
   * sendSaveDestination has. isCropped is sent as "true" or "false".
   */
  public static void sendSaveSize(String saveSizeType, boolean isCropped, String dimensionStr) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_SAVE_SIZE_DESCRIPTION, saveSizeType);
    params.put(ANALYTICS_STRING_SAVE_IS_CROPPED, String.valueOf(isCropped));
    params.put(ANALYTICS_STRING_SAVE_SIZE_DIMENSIONS, dimensionStr);
    sendEventNamed(ANALYTICS_STRING_SAVE_SIZE, params);
  }
  
  /**
   * Reuses stringFromDestination so a failed save reports the same destination label as a
   * successful one. The error text is sent as given.
   */
  public static void sendSaveError(int destinationId, String error) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_SAVE_DESTINATION, stringFromDestination(destinationId));
    params.put(ANALYTICS_STRING_ERROR, error);
    sendEventNamed(ANALYTICS_STRING_SAVE_ERROR, params);
  }
  
  /**
   * Both public favourite methods go through sendFavorite and differ only in the flag they pass.
   */
  public static void sendFavoriteEffect(Effect effect) {
    sendFavorite(effect, true);
  }
  
  public static void sendUnFavoriteEffect(Effect effect) {
    sendFavorite(effect, false);
  }
  
  /**
   * A null effect is ignored and no event is sent. Otherwise the effect's type and the flag
   * together pick one of eight event names, and the effect name goes in effect_name. For example,
   * a LIGHT effect being unfavourited sends unfavorite_light.
   */
  private static void sendFavorite(Effect effect, boolean isFavoriting) {
    if (effect == null) return;
    
    Map<String,String> params = new HashMap<String,String>();
    String eventName = null;
    params.put(ANALYTICS_STRING_EFFECT_NAME, effect.getName());
    // Effect.BASE, LIGHT and BORDER must be compile-time int constants to be case labels. Any
    // other type falls to the _unknown names.
    switch (effect.getType()) {
      case Effect.BASE:
        eventName = isFavoriting ? ANALYTICS_STRING_FAVORITE_BASE : ANALYTICS_STRING_UNFAVORITE_BASE;
        break;
      case Effect.LIGHT:
        eventName = isFavoriting ? ANALYTICS_STRING_FAVORITE_LIGHT : ANALYTICS_STRING_UNFAVORITE_LIGHT;
        break;
      case Effect.BORDER:
        eventName = isFavoriting ? ANALYTICS_STRING_FAVORITE_BORDER : ANALYTICS_STRING_UNFAVORITE_BORDER;
        break;
      default:
        eventName = isFavoriting ? ANALYTICS_STRING_FAVORITE_UNKNOWN : ANALYTICS_STRING_UNFAVORITE_UNKNOWN;
        break;
    }
    sendEventNamed(eventName, params);
  }
  
  /**
   * Both hide methods go through sendHidden, with the same null check and type switch as
   * sendFavorite but the hide and unhide names.
   */
  public static void sendHideEffect(Effect effect) {
    sendHidden(effect, true);
  }
  
  public static void sendUnHideEffect(Effect effect) {
    sendHidden(effect, false);
  }
  
  /**
   * A null effect returns without sending an event. The event name comes from the type and the
   * isHiding flag, for example a BORDER effect being hidden sends hide_border.
   */
  private static void sendHidden(Effect effect, boolean isHiding) {
    if (effect == null) return;
    
    Map<String,String> params = new HashMap<String,String>();
    String eventName = null;
    params.put(ANALYTICS_STRING_EFFECT_NAME, effect.getName());
    switch (effect.getType()) {
      case Effect.BASE:
        eventName = isHiding ? ANALYTICS_STRING_HIDE_BASE : ANALYTICS_STRING_UNHIDE_BASE;
        break;
      case Effect.LIGHT:
        eventName = isHiding ? ANALYTICS_STRING_HIDE_LIGHT : ANALYTICS_STRING_UNHIDE_LIGHT;
        break;
      case Effect.BORDER:
        eventName = isHiding ? ANALYTICS_STRING_HIDE_BORDER : ANALYTICS_STRING_UNHIDE_BORDER;
        break;
      default:
        eventName = isHiding ? ANALYTICS_STRING_HIDE_UNKNOWN : ANALYTICS_STRING_UNHIDE_UNKNOWN;
        break;
    }
    sendEventNamed(eventName, params);
  }
  
  
  /**
   * Packs are reported by name only, with no type switch. The pack_name value is sent exactly as
   * given.
   */
  public static void sendHidePack(String packName) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_PACK_NAME, packName);
    sendEventNamed(ANALYTICS_STRING_HIDE_PACK, params);
  }
  
  public static void sendUnHidePack(String packName) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_PACK_NAME, packName);
    sendEventNamed(ANALYTICS_STRING_UNHIDE_PACK, params);
  }
  
  /**
   * type is an Effect type constant, not a view id. The event name alone tells which store tab was
   * opened, and no parameters go with it. An unknown type sends store_unknown.
   */
  public static void sendStorePhase(int type) {
    String eventName = null;
    switch (type) {
      case Effect.BASE:
        eventName = ANALYTICS_STRING_STORE_BASE;
        break;
      case Effect.LIGHT:
        eventName = ANALYTICS_STRING_STORE_LIGHT;
        break;
      case Effect.BORDER:
        eventName = ANALYTICS_STRING_STORE_BORDER;
        break;
      default:
        eventName = ANALYTICS_STRING_STORE_UNKNOWN;
        break;
    }
    sendEventNamed(eventName, null);
  }
  
  /**
   * Same mapping as sendStorePhase but with the myeffects_ names. An unknown type sends
   * myeffects_unknown.
   */
  public static void sendMyEffectsPhase(int type) {
    String eventName = null;
    switch (type) {
      case Effect.BASE:
        eventName = ANALYTICS_STRING_MYEFFECTS_BASE;
        break;
      case Effect.LIGHT:
        eventName = ANALYTICS_STRING_MYEFFECTS_LIGHT;
        break;
      case Effect.BORDER:
        eventName = ANALYTICS_STRING_MYEFFECTS_BORDER;
        break;
      default:
        eventName = ANALYTICS_STRING_MYEFFECTS_UNKNOWN;
        break;
    }
    sendEventNamed(eventName, null);
  }
  
  /**
   * Unlike the store and favourite events, the type goes in a parameter instead of the event name,
   * so every uninstall shares one event name. BASE becomes effect_type=base, and an unrecognised
   * type becomes effect_type=None.
   */
  public static void sendUninstall(int type, String packName) {
    Map<String,String> params = new HashMap<String,String>();
    String typeStr = null;
    switch (type) {
      case Effect.BASE:
        typeStr = ANALYTICS_STRING_TYPE_BASE;
        break;
      case Effect.LIGHT:
        typeStr = ANALYTICS_STRING_TYPE_LIGHT;
        break;
      case Effect.BORDER:
        typeStr = ANALYTICS_STRING_TYPE_BORDER;
        break;
      default:
        typeStr = ANALYTICS_STRING_TYPE_NONE;
        break;
    }
    params.put(ANALYTICS_STRING_EFFECT_TYPE, typeStr);
    params.put(ANALYTICS_STRING_PACK_NAME, packName);
    sendEventNamed(ANALYTICS_STRING_UNINSTALL, params);
  }
  
  /**
   * The int option is turned into a label by stringFromSaveSize, so the event always carries
   * small, medium, large or none, never the raw number.
   */
  public static void sendSetSaveSize(int saveSize) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_DEFAULT_SAVE_SIZE, stringFromSaveSize(saveSize));
    sendEventNamed(ANALYTICS_STRING_SETTING_SAVE_SIZE, params);
  }
  
  /**
   * The folder string is sent unchanged, so a null folder is passed on as null.
   */
  public static void sendSetSaveFolder(String folder) {
    Map<String,String> params = new HashMap<String,String>();
    params.put(ANALYTICS_STRING_DEFAULT_SAVE_FOLDER, folder);
    sendEventNamed(ANALYTICS_STRING_SETTING_SAVE_FOLDER, params);
  }
  
  /**
   * The boolean is written as "Yes" or "No" under the approved key.
   */
  public static void sendSetAnalyticsStatus(boolean analyticsOn) {
    Map<String,String> params = new HashMap<String,String>();
    if (analyticsOn) {
      params.put(ANALYTICS_STRING_ANALYTICS_APPROVED, ANALYTICS_STRING_ANALYTICS_APPROVED_YES);
    }
    else {
      params.put(ANALYTICS_STRING_ANALYTICS_APPROVED, ANALYTICS_STRING_ANALYTICS_APPROVED_NO);
    }
    sendEventNamed(ANALYTICS_STRING_SETTING_ANALYTICS_APPROVAL, params);
  }
  
  public static void sendSetCameraMode(boolean isCameraMode) {
    Map<String,String> params = new HashMap<String,String>();
    // String.valueOf gives "true" or "false", not the Yes/No form used for analytics approval.
    params.put(ANALYTICS_STRING_IS_CAMERA_MODE_ON, String.valueOf(isCameraMode));
    sendEventNamed(ANALYTICS_STRING_SETTING_CAMERA_MODE, params);
  }
  
  // Destinations: save to the gallery, share, or immio
  private static String stringFromDestination(int destinationId) {
    // Shared by the save and save-error events, so both report the same destination label. Any
    // other id becomes save_unknown.
    switch (destinationId) {
      // SaveUtil.TYPE_SAVE is reported as photo_gallery, the same text the open-source gallery
      // value uses.
      case SaveUtil.TYPE_SAVE:
        return ANALYTICS_STRING_SAVE_DESTINATION_GALLERY;
      case SaveUtil.TYPE_SHARE:
        return ANALYTICS_STRING_SAVE_DESTINATION_SHARE;
      case SaveUtil.TYPE_IMMIO:
        return ANALYTICS_STRING_SAVE_DESTINATION_IMMIO;
      default:
        return ANALYTICS_STRING_SAVE_DESTINATION_UNKNOWN;
    }
  }
  
  // Save sizes: small, medium, large
  private static String stringFromSaveSize(int saveSize) {
    // Other values return lowercase "none", unlike the "None" used for missing effect
    // types.
    switch (saveSize) {
      // Only the three Utility.SAVE_OPTION_ constants are matched here. They must be compile-time
      // constants to be used as case labels.
      case Utility.SAVE_OPTION_SMALL:
        return ANALYTICS_STRING_SAVE_SIZE_SMALL;
      case Utility.SAVE_OPTION_MEDIUM:
        return ANALYTICS_STRING_SAVE_SIZE_MEDIUM;
      case Utility.SAVE_OPTION_LARGE:
        return ANALYTICS_STRING_SAVE_SIZE_LARGE;
      default:
        return ANALYTICS_STRING_SAVE_SIZE_NONE;
    }
  }
}
