/*
 * Shows the current image's result and lets the user save or share it through a SaveUtil, sending
 * analytics as it goes. onCreate finishes at once when ImageManager has no current image;
 * otherwise it wires up the back, restart, save and share buttons and a swipe listener. The
 * SaveUtil is handed back by onRetainNonConfigurationInstance, so a recreated activity reuses it.
 * onStart, onStop and the dialog hooks forward to it, and SaveUtil calls back through the
 * SaveContext methods to fill the share intent and report how each save ended.
 */
package calridor.OMatic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.output.SaveService;
import com.calridor.output.SaveUtil;

import java.io.File;

import calridor.Utilities.AnalyticsUtility;

/**
 * SaveActivity lets the user save or share the result of the current image.
 */
public class SaveActivity extends Activity implements SaveUtil.SaveContext {

    /**
     * Set in onCreate, either from the retained instance or from SaveUtil.getInstance(); every
     * lifecycle and dialog forward below relies on it.
     */
    private SaveUtil mSaveUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Image image = ImageManager.getCurrentImage();
        // With no current image there is nothing to show or save, so the activity finishes before
        // the layout is set, and the return skips all of the setup below.
        if (image == null) {
            LogUtil.w("SaveActivity: No active image");
            finish();
            return;
        }

        setContentView(R.layout.save);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AnalyticsUtility.sendPhase(R.id.restart);
                restart();
            }
        });

        View.OnClickListener saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Save and share use this one listener. Share maps to TYPE_SHARE and anything else
            	// to TYPE_SAVE.
            	int dest		= ((v.getId() == R.id.share)?SaveUtil.TYPE_SHARE:SaveUtil.TYPE_SAVE);
                // The image is fetched again at click time rather than captured from onCreate, so
                // the save uses whatever image is current when the button is pressed.
                Image image = ImageManager.getCurrentImage();
                Bitmap bitmap = image.getResultCopy(false);
                // initialize has to run before save, because it hands SaveUtil the bitmap, pixel
                // count, operations, target folder, name and metadata for this save.
                mSaveUtil.initialize(SaveActivity.this, bitmap, 
                		image.getNumPixels(), image.getOperations(), getSaveDir(), 
                		image.getImageName(SaveActivity.this), image.getEffectsName(), image.getMetadata());
                // The size is stored as a string; if nothing is stored, "3" is parsed to the scale
                // 3.
                int scale = Integer.parseInt(PreferencesUtil.getPreferences(SaveActivity.this)
                		.getString(Preferences.SAVE_SIZE_PREFERENCE, "3"));
                mSaveUtil.save(SaveActivity.this, dest, scale);
                
                // Indices 0 to 2 are read, so the effect name array needs at least three entries.
                String[] effects = image.getEffectNames();
                AnalyticsUtility.sendSaveDestination(dest, effects[0], effects[1], effects[2]);
            }
        };
        
        // After a configuration change this returns the SaveUtil kept by
        // onRetainNonConfigurationInstance; setUseLastResult(true) runs only when a new one is
        // obtained.
        mSaveUtil = (SaveUtil) getLastNonConfigurationInstance();
        if (mSaveUtil == null) {
            mSaveUtil = SaveUtil.getInstance();
            mSaveUtil.setUseLastResult(true);
        }
        
        // The context is rebound on every creation so that a retained SaveUtil points at this
        // instance. The size selection and saved flag are reset each time as well.
        mSaveUtil.setContext(this);
        mSaveUtil.setSizeSelection(3);
        mSaveUtil.setSaved(false);
        
        findViewById(R.id.save).setOnClickListener(saveClickListener);
        findViewById(R.id.share).setOnClickListener(saveClickListener);

        // Draws the clothesline view above its siblings.
        findViewById(R.id.clothesline).bringToFront();
        
        ImageView imageView = ((ImageView) findViewById(R.id.photo));
        // SlideDoubleTapListener opens FullPreviewActivity on a double tap; the subclass below
        // finishes the activity on a right slide.
        imageView.setOnTouchListener(new ImageGestureListener());
        imageView.setImageBitmap(ImageManager.getCurrentImage().getResultCopy(false));
    }
    
    /**
     * The object returned here is what getLastNonConfigurationInstance gives back in the next
     * onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mSaveUtil;
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		
		mSaveUtil.onStart();
		
		AnalyticsUtility.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mSaveUtil.onStop();
		
		AnalyticsUtility.stopSession(this);
	}
	
	@Override
    protected void onDestroy() {
        LogUtil.d("SaveActivity onDestroy");
        
        super.onDestroy();
    }
	
	/**
	 * SaveUtil decides which dialog each id builds and how it is prepared.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return mSaveUtil.onCreateDialog(this, id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		mSaveUtil.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Only a right slide is handled; a left slide keeps the base class's empty behaviour.
	 */
	private class ImageGestureListener extends SlideDoubleTapListener {

		public ImageGestureListener() {
			super(SaveActivity.this);
		}
		
		@Override
		protected void onSlideRight() {
			finish();
		}
		
	}
    
    /**
     * CLEAR_TOP together with SINGLE_TOP returns to an existing OMatic activity and removes the
     * activities above it, instead of stacking a new copy; this activity then finishes.
     */
    private void restart() {
        Intent intent = new Intent(this, OMatic.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    
    /**
     * getStorageFolder is passed null when no path has been saved, and it must return a non-null
     * folder because getAbsolutePath is called on the result.
     */
    private String getSaveDir() {
    	File dir = StorageUtility.getStorageFolder(PreferencesUtil.getPreferences(SaveActivity.this)
        		.getString(Preferences.SAVE_PATH_PREFERENCE, null));
        
        return dir.getAbsolutePath();
    }

	/**
	 * SaveUtil calls this to have the current image write its data into the intent it is building.
	 */
	@Override
	public void onPopulateIntent(Intent i) {
		Image image = ImageManager.getCurrentImage();
		image.toIntent(i);
	}

	/**
	 * On success, a size of {1200, 800} is reported as "1200 * 800", so size needs two entries. On
	 * failure, the error text is read from data under SaveService.ERROR_MSG.
	 */
	@Override
	public void onEndSave(boolean success, Bundle data, int type, String sizeName, int[] size) {
		if (success) {
			AnalyticsUtility.sendSaveSize(sizeName, ImageManager.getCurrentImage().getIsCropped(), size[0] + " * " + size[1]);
		} else {
			AnalyticsUtility.sendSaveError(type, data.getString(SaveService.ERROR_MSG));
		}
	}
	
	@Override
	public void onSaveError(int type, String error) {
		AnalyticsUtility.sendSaveError(type, error);
	}

	@Override
	public Context getContext() {
		return this;
	}
	
}
