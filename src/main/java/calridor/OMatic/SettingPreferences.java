/*
 * Settings screen built from R.xml.preferences and stored in the preference file named
 * Preferences.PREFERENCE_NAME. It keeps the save-size summary matched to the chosen entry and
 * reports size and camera-mode changes to analytics. On devices without a camera it makes camera
 * mode unselectable, and the about item opens AboutActivity. It also takes the save-path picker's
 * result, turns it into a path and stores it under SAVE_PATH_PREFERENCE. The analytics session is
 * opened in onStart and closed in onStop.
 */
package calridor.OMatic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.calridor.Utilities.DeviceUtility;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;

import calridor.Utilities.AnalyticsUtility;
import calridor.Utilities.SavePathPicker;
import calridor.Utilities.UriExtension;

public class SettingPreferences extends PreferenceActivity {
    
    public static final int DIALOG_FILE_WRITE_WARNING_ID = 0;
    /**
     * onActivityResult matches this code to recognise the result of the save-path picker.
     */
    public static final int SAVE_PATH_REQUEST_CODE = 10001;
    
    private Preference mSavePathPreference;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The file name must be set before addPreferencesFromResource, so that the inflated
        // preferences read and write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(Preferences.PREFERENCE_NAME);
        addPreferencesFromResource(R.xml.preferences);
        mSavePathPreference = findPreference(Preferences.SAVE_PATH_PREFERENCE);
        
        ListPreference saveSize = (ListPreference) findPreference(Preferences.SAVE_SIZE_PREFERENCE);        
        saveSize.setDialogIcon(R.drawable.icon);
        
        // The summary starts as the label of the currently stored entry.
        saveSize.setSummary(saveSize.getEntry());
        saveSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // The stored value is not updated until this listener returns true, so the summary
                // is taken from newValue. For example, "3" is looked up among the entry values,
                // and the entry label at that index is shown.
                ListPreference lp = (ListPreference) preference;
                preference.setSummary(
                        lp.getEntries()[lp.findIndexOfValue(newValue.toString())]);
                
                AnalyticsUtility.sendSetSaveSize(Integer.parseInt(newValue.toString()));
                
                return true;
            }
        });
        
        CheckBoxPreference cameraMode = (CheckBoxPreference) findPreference(Preferences.CAMERA_MODE);
        // Without a camera the checkbox stays visible but cannot be toggled.
        if (!DeviceUtility.hasCamera(this)) {
        	cameraMode.setSelectable(false);
        }
        cameraMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AnalyticsUtility.sendSetCameraMode((Boolean) newValue);
				return true;
			}
		});
        
        
        // Opening AboutActivity uses the in_up animation for the new screen and hold for this one.
        findPreference(Preferences.ABOUT_PREFERENCE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingPreferences.this, AboutActivity.class);
                startActivity(i);
				overridePendingTransition(R.anim.in_up, R.anim.hold);
                return true;
            }
            
        });
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		AnalyticsUtility.startSession(this);
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	
		StorageUtility.isExternalStorageAvailable();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		
		AnalyticsUtility.stopSession(this);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Results for any other request code are left to the superclass.
    	if(requestCode == SAVE_PATH_REQUEST_CODE) {
    		Uri uri = SavePathPicker.onActivityResult(this,requestCode,data);
    		// A null uri means no folder was chosen, so the summary and stored path stay as they
    		// were.
    		if(uri == null) return;
    		Log.d("yy","save set path "+uri);
    		// The stored path is "/" plus the path taken from the tree uri. For example, a tree
    		// path of "DCIM/OMatic" gives "/DCIM/OMatic".
    		String path = "/";
    		path += UriExtension.getPathFromDocumentTree(uri.toString());
    		mSavePathPreference.setSummary(path);
    		SharedPreferences pref  = PreferencesUtil.getPreferences(this);
    		SharedPreferences.Editor e = pref.edit();
    		e.putString(Preferences.SAVE_PATH_PREFERENCE, path);
    		// commit writes synchronously; SaveActivity.getSaveDir reads this same key on its next
    		// save.
    		e.commit();
    	}
    }
}
