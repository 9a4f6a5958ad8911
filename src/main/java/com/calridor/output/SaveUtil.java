/*
 * Runs the save of an edited bitmap as one shared object: save() picks a size option, either
 * directly or through a size dialog, and saveImageByService hands an intent to
 * SaveServiceConnection. The result comes back through onImageSaved. A success records the path
 * and media URI, an unopenable source falls back to writing the preview bitmap here, and an
 * out-of-memory status retries with fewer pixels. Once a save ends, the progress dialog is
 * dismissed, the host is told through onEndSave and the action for mType runs. Dialogs are shown
 * by id through the SaveContext, while onCreateDialog and onPrepareDialog build and fill them.
 * initialize must run before save, because save reads the size list it builds.
 */
package com.calridor.output;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calridor.Framework.NetworkManager;
import com.calridor.R;
import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.ImageSaveResult;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Utilities.Utility;
import com.calridor.operations.Operation;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

public class SaveUtil implements SaveServiceConnection.OnImageSavedListener,
        OnExportImmIoListener {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_SAVE = 0;
    public static final int TYPE_SHARE = 1;
    public static final int TYPE_IMMIO = 2;
    public static final int TYPE_NEW_IMMIO = 3;

    /**
     * Indices line up with TYPE_SAVE through TYPE_NEW_IMMIO, so getSaveType can index this array
     * with the type directly.
     */
    private static final String[] SAVE_TYPES = { "save", "share", "immio", "newImmio" };

    public static String getSaveType(int type){
        // Out-of-range types, including TYPE_NONE (-1), give "unknown" instead of throwing.
        if (type < 0 || type >= SAVE_TYPES.length){
            return "unknown";
        }

        return SAVE_TYPES[type];
    }

    // dialog constants
    private static final int DIALOG_MESSAGE_ID = 1;
    private static final int DIALOG_PROGRESS_ID = 2;
    private static final int DIALOG_EXPORT_IMMIO_ID = 3;
    private static final int DIALOG_IMMIO_RESULT_ID = 4;
    private static final int DIALOG_SAVE_SIZE_ID = 5;
    private static final int DIALOG_LOGIN_NEW_IMMIO_ID = 6;
    private static final int DIALOG_EXPORT_NEW_IMMIO_ID = 7;
    /**
     * Bundle keys written by showDialog into mDialogArgs and read back by onPrepareDialog.
     */
    private static final String DIALOG_TITLE = "progress_title";
    private static final String DIALOG_MESSAGE = "progress_message";

    /**
     * Size name reported to onEndSave when the preview bitmap had to be saved in place of the full
     * image.
     */
    private static final String SIZE_PREVIEW = "Preview";
    /**
     * Created lazily with no locking, and kept between saves so a later save can reuse the cached
     * result fields below.
     */
    private static SaveUtil sInstance = null;

    /**
     * Host side of a save: it supplies the Context, adds its own intent extras and receives
     * results. The ids passed to showDialog and dismissDialog are the DIALOG_* constants that
     * onCreateDialog and onPrepareDialog handle.
     */
    public interface SaveContext{
        Context getContext();
        void onPopulateIntent(Intent intent);
        void onEndSave(boolean result, Bundle data, int type, String sizeName,
                             int[] saveImageSize);
        void onSaveError(int type, String error);

        void showDialog(int dialogId);

        void dismissDialog(int dismissId);
    }

    private SaveContext mContext;

    /**
     * Title and message for the next message or progress dialog; every call to showDialog replaces
     * it.
     */
    private Bundle mDialogArgs;

    private Bitmap mImage;
    private Operation[] mOperations;
    private String mSaveDir;
    private ImageMetadata mImageMetadata;
    private String mOriginalImageName;
    private String mEffectsName;
    private SaveServiceConnection mSaveServiceConnection;

    // preview cached result
    private boolean mUseLastResult = false;
    /**
     * Together with mSaved and mUseLastResult, lets onSelectSave skip a new save when the same
     * size index is picked again.
     */
    private String mSavePath;
    private String mMediaUri;
    private boolean mSaved;

    // save size option
    private List<SaveSizeCalulator.SaveSize> mSizeOptions;
    /**
     * -1 means no size has been chosen yet; onSelectSave sets it and saveToSdCard uses it as an
     * index into mSizeOptions.
     */
    private int mSizeSelection = -1;
    /**
     * Size currently being saved; each out-of-memory retry replaces it and clear() drops it.
     */
    private SaveSizeCalulator.SaveSize mTargetSaveSize;

    /**
     * URL from the last successful export; the result dialog shows it and its buttons open or copy
     * it.
     */
    private String mImmioUrl;
    /**
     * Set by save() and read by onPostSave to choose the action after a successful save.
     */
    private int mType = TYPE_NONE;

    private SaveUtil(){
    }

    public static SaveUtil getInstance(){
        if (sInstance == null){
            sInstance = new SaveUtil();
        }
        return sInstance;
    }

    /**
     * Builds the size options from maxSize and the operations, so it must run before save(). The
     * cached result fields (mSaved, mSizeSelection, path and URI) keep their earlier values.
     */
    public void initialize(SaveContext context,
                Bitmap image, int maxSize,
                Operation[] operations, String saveDir,
                String originalImageName, String effectsName, ImageMetadata imageMetadata){

        mContext = context;
        mImage = image;
        mOperations = operations;
        mSizeOptions = SaveSizeCalulator.populateSizeOptions(context.getContext(), maxSize, operations);
        mSaveDir = saveDir;
        mOriginalImageName = originalImageName;
        mEffectsName = effectsName;
        mImageMetadata = imageMetadata;
    }

    /**
     * Replaces the host used for dialogs and callbacks without touching any save state.
     */
    public void setContext(SaveContext context){
        mContext = context;
    }

    public Bitmap getImage(){
        return mImage;
    }

    public void setUseLastResult(boolean useLastResult){
        mUseLastResult = useLastResult;
    }

    public void setMediaUri(String mediaUri){
        mMediaUri = mediaUri;
    }

    public String getMediaUri(){
        return mMediaUri;
    }

    public void setSavedPath(String savedPath){
        mSavePath = savedPath;
    }

    public String getSavedPath(){
        return mSavePath;
    }

    public void setSaved(boolean saved){
        mSaved = saved;
    }

    public boolean getSaved(){
        return mSaved;
    }

    public int getSizeSelection(){
        return mSizeSelection;
    }

    public void setSizeSelection(int selection){
        mSizeSelection = selection;
    }

    /**
     * Reattaches this object to a save that is still running; onStop clears that listener again.
     */
    public void onStart(){
        if (mSaveServiceConnection != null){
            mSaveServiceConnection.setListener(this);
        }
    }

    public void onStop(){
        if (mSaveServiceConnection != null){
            mSaveServiceConnection.setListener(null);
        }
    }

    /**
     * With exactly one size option, index 0 is saved at once. A preset below 3 is clamped to the
     * last index: with two options and a preset of 2, index 1 is used. Any other preset shows the
     * size dialog.
     */
    public void save(Context context, int type, int infoCenterSaveOption){
        mType = type;
        if (mSizeOptions.size() == 1){
            Log.d("yy", "save option size == 1");
            onSelectSave(context, 0);
        }else if (infoCenterSaveOption < 3){
            Log.d("yy", "save option size == none");
            onSelectSave(context, ((infoCenterSaveOption >= mSizeOptions.size()) ? mSizeOptions.size() - 1 : infoCenterSaveOption));
        }else{
            Log.d("yy", "save option with dialog");
            mContext.showDialog(DIALOG_SAVE_SIZE_ID);
        }
    }

    /**
     * Export to Imm.io
     */
    private void exportToImmIo(String description) {

        mImmioUrl = null;

        String imageName = description;
        if (imageName == null || imageName.length() == 0) {
        }

    }

    /**
     * Drops the bitmap, operations, metadata and target size when a save ends. mSavePath,
     * mMediaUri, mSaved and mSizeSelection stay, so a repeat pick can still run the post-save
     * step.
     */
    private void clear() {
        mImage = null;
        mOperations = null;
        mImageMetadata = null;
        mTargetSaveSize = null;
    }


    /**
     * Builds only the shell of each dialog; texts, buttons and listeners are attached in
     * onPrepareDialog. An unknown id returns null.
     */
    public Dialog onCreateDialog(Context context, int id){
        Dialog dialog = null;

        switch (id) {
            // Default error texts, which onPrepareDialog overrides from mDialogArgs when a title
            // or message was given.
            case DIALOG_MESSAGE_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.error_message);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            }
            // Not cancelable, so it stays up until dismissProgress runs when the save or export
            // ends.
            case DIALOG_PROGRESS_ID:
                dialog = new ProgressDialog(context);
                dialog.setCancelable(false);
                break;
            // The OK and cancel buttons get null listeners here; onPrepareDialog replaces both.
            case DIALOG_EXPORT_IMMIO_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater
                        .inflate(R.layout.immio_export_dialog, null);
                builder.setView(layout);
                builder.setPositiveButton(R.string.ok, null);
                builder.setNegativeButton(R.string.cancel, null);
                dialog = builder.create();
                break;
            case DIALOG_IMMIO_RESULT_ID:
                AlertDialog.Builder resultBuilder = new AlertDialog.Builder(context);
                resultBuilder.setMessage("placeholder");
                resultBuilder.setTitle(R.string.immio_url);
                resultBuilder.setPositiveButton(R.string.open, null);
                resultBuilder.setNegativeButton(R.string.copy_link, null);
                dialog = resultBuilder.create();
                break;
            // The inflated layout holds the size buttons, which onPrepareDialog labels, tags and
            // hides.
            case DIALOG_SAVE_SIZE_ID:
                AlertDialog.Builder saveBuilder = new AlertDialog.Builder(context);
                saveBuilder.setTitle(R.string.choose_size);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View saveLayout = layoutInflater.inflate(R.layout.save_size_options, null);
                saveBuilder.setView(saveLayout);
                dialog = saveBuilder.create();
                break;
            case DIALOG_LOGIN_NEW_IMMIO_ID:
                AlertDialog.Builder loginBuilder = new AlertDialog.Builder(context);
                LayoutInflater loginInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View loginLayout = loginInflater
                        .inflate(R.layout.immio_login_dialog, null);
                loginBuilder.setView(loginLayout);
                dialog = loginBuilder.create();
                break;
            case DIALOG_EXPORT_NEW_IMMIO_ID:
                AlertDialog.Builder newImmIoBuilder = new AlertDialog.Builder(context);
                LayoutInflater newImmIoInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View newImmIoLayout = newImmIoInflater
                        .inflate(R.layout.new_immio_export_dialog, null);
                newImmIoBuilder.setView(newImmIoLayout);
                dialog = newImmIoBuilder.create();
                break;
        }


        return dialog;
    }

    /**
     * Runs before each showing, so per-show data (mDialogArgs, the size list and the URL) is
     * applied here rather than in onCreateDialog.
     */
    public void onPrepareDialog(int id, final Dialog finalDialog) {
        if (DIALOG_MESSAGE_ID == id || DIALOG_PROGRESS_ID == id) {
            if (mDialogArgs != null) {
                String title = mDialogArgs.getString(DIALOG_TITLE);
                if (title != null && title.length() > 0) {
                    finalDialog.setTitle(title);
                }
                // This cast covers both ids, because ProgressDialog is a subclass of AlertDialog.
                AlertDialog alertdialog = (AlertDialog) finalDialog;
                String message = mDialogArgs.getString(DIALOG_MESSAGE);
                if (message != null && message.length() > 0) {
                    alertdialog.setMessage(message);
                }
            }
        }else if (id == DIALOG_SAVE_SIZE_ID){
            AlertDialog saveDialog = (AlertDialog)finalDialog;
            // Each button's tag holds its index into mSizeOptions; a click saves at that index and
            // closes the size dialog.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer which = (Integer) v.getTag();
                    onSelectSave(v.getContext(), which);
                    mContext.dismissDialog(DIALOG_SAVE_SIZE_ID);
                }
            };

            if (mSizeOptions == null){
                return;
            }

            LinearLayout saveSizes = (LinearLayout) saveDialog.findViewById(R.id.save_size);
            int sizeLen = mSizeOptions.size();
            // Handles the first three buttons of the layout: one is shown per option and the rest
            // are hidden. With two options, buttons 0 and 1 show and button 2 is gone. Options
            // past the third get no button.
            for (int i = 0; i <= 2; ++i){
                Button button = (Button)saveSizes.getChildAt(i);
                if (i < sizeLen){
                    button.setVisibility(View.VISIBLE);
                    button.setText(mSizeOptions.get(i).DisplayText);
                    button.setTag(i);
                    button.setOnClickListener(onClickListener);
                }else{
                    button.setVisibility(View.GONE);
                }
            }
        }else if (id == DIALOG_EXPORT_IMMIO_ID) {
            // show the soft keyboard
            finalDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            final AlertDialog alertDialog = (AlertDialog) finalDialog;
            final Context context = alertDialog.getContext();

            // Reads the description when the button is clicked, not when the dialog is prepared,
            // so the typed text is passed on.
            DialogInterface.OnClickListener exportListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TextView descriptionView = (TextView) alertDialog
                            .findViewById(R.id.description);
                    String description = descriptionView.getText().toString();
                    exportToImmIo(description);
                }
            };

            // add ok button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context
                    .getText(R.string.ok), exportListener);

            // add cancel button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context
                    .getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }else if (id == DIALOG_EXPORT_NEW_IMMIO_ID){
            // The upload button closes this dialog before starting the export with the entered
            // description.
            Button newImmmioUpload = (Button) finalDialog.findViewById(R.id.new_immmio_upload);
            newImmmioUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView descriptionView = (TextView) finalDialog
                            .findViewById(R.id.description);
                    String description = descriptionView.getText().toString();
                    mContext.dismissDialog(DIALOG_EXPORT_NEW_IMMIO_ID);
                    exportToImmIo(description);
                }
            });
        }else if (id == DIALOG_LOGIN_NEW_IMMIO_ID){
            // Preparing the login dialog also shows the new export dialog straight away.
            mContext.showDialog(DIALOG_EXPORT_NEW_IMMIO_ID);
        } else if (id == DIALOG_IMMIO_RESULT_ID) {

            // Set on every showing so the dialog always shows the latest URL.
            final AlertDialog alertDialog = (AlertDialog) finalDialog;
            alertDialog.setMessage(mImmioUrl);

            final Context context = alertDialog.getContext();

            // One listener serves both buttons: positive opens the URL and negative copies it to
            // the clipboard.
            DialogInterface.OnClickListener immIoResultListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        NetworkManager.openLink(context, mImmioUrl);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        copyLink(context, mImmioUrl);
                    }
                }
            };

            // add positive button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context
                    .getText(R.string.open), immIoResultListener);

            // add negative button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context
                    .getText(R.string.copy_link), immIoResultListener);
        }
    }

    /**
     * Reuses the last save only when the same index is picked, the last save succeeded and reuse
     * is enabled. Example: index 1 was saved and reuse is on, so picking 1 again runs only
     * onPostSave, while picking 0 starts a new save at index 0.
     */
    private void onSelectSave(Context context, int selectedIdx){
        if (selectedIdx == mSizeSelection && mSaved && mUseLastResult){
            Log.d("yy", "save post save");
            onPostSave(context);
        }else{
            Log.d("yy", "save size index != selection");
            mSizeSelection = selectedIdx;
            saveToSdCard(context);
        }
    }

    /**
     * Copy link to clipboard
     *
     */
    private void copyLink(Context context, String link) {
        // Uses the older android.text.ClipboardManager, which stores plain text through setText.
        ClipboardManager manager = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);

        manager.setText(link);

    }

    /**
     * Show error dialog with message
     */
    private void showError(String message) {
        showDialog(DIALOG_MESSAGE_ID, null, message);
    }

    private void showError(String title, String message) {
        showDialog(DIALOG_MESSAGE_ID, title, message);
    }

    private void showProgress(Context context, int title, int message) {
        showDialog(DIALOG_PROGRESS_ID, 
                context.getString(title), 
                context.getString(message));
    }

    private void dismissProgress(){
        mContext.dismissDialog(DIALOG_PROGRESS_ID);
    }

    /**
     * The Bundle must be filled before showDialog because onPrepareDialog reads it; a null or
     * empty title or message leaves the dialog's own text in place.
     */
    private void showDialog(int id, String title, String message) {
        mDialogArgs = new Bundle();
        mDialogArgs.putString(DIALOG_TITLE, title);
        mDialogArgs.putString(DIALOG_MESSAGE, message);
        mContext.showDialog(id);
    }

    private void showImmIoDialog(Context context) {
        if(!NetworkManager.isOnline(context)){
            showError(context.getString(R.string.network_not_available));
        }else{
            mContext.showDialog(DIALOG_EXPORT_IMMIO_ID);
        }
    }

    /**
     * Example: prefix "IMG_1" with effects "Sepia" gives "IMG_1_Sepia"; a null or empty effects
     * name leaves the prefix unchanged.
     */
    private String getSaveName(String namePrefix){
        String saveName = namePrefix;
        if (mEffectsName != null && mEffectsName.length() > 0){
            saveName = namePrefix + "_" + mEffectsName;
        }
        return saveName;
    }

    /**
     * When external storage is missing, an error is shown and no progress dialog or service start
     * happens.
     */
    private void saveToSdCard(Context context) {
        // check if the external storage is available
        if (!StorageUtility.isExternalStorageAvailable()) {
            showError(context.getString(R.string.sdcard_not_available));
            return;
        }

        showProgress(context, R.string.save_title, R.string.save_message);
        // mSizeSelection must already be a valid index into mSizeOptions; onSelectSave sets it
        // just before this call.
        mTargetSaveSize = mSizeOptions.get(mSizeSelection);
        saveImageByService(context, mTargetSaveSize);
    }

    private void saveImageByService(Context context, SaveSizeCalulator.SaveSize saveSize){
        try{
            // The host adds its extras first, so any key it shares with the extras below is
            // overwritten by this class's value.
            Intent intent = new Intent(context, SaveService.class);
            mContext.onPopulateIntent(intent);
            intent.putExtra(Utility.EXTRA_SAVE_SIZE, saveSize.Text);
            intent.putExtra(Utility.EXTRA_SAVE_MAX_PIXELS, saveSize.PixelNumber);
            // The save directory is URL-decoded as UTF-8. If decoding or any other step here
            // throws, no save is started and the save ends as failed with the exception's text.
            intent.putExtra(Utility.EXTRA_SAVE_DIR, URLDecoder.decode(mSaveDir, "UTF-8"));
            intent.putExtra(Utility.EXTRA_SAVE_NAME, getSaveName(mOriginalImageName));
            intent.putExtra(Utility.EXTRA_IMAGE_METADATA, mImageMetadata);

            intent.putExtra(Utility.EXTRA_EFFECTS, mOperations);
            // A new connection is made for each attempt, retries included, with this object as its
            // listener.
            mSaveServiceConnection = new SaveServiceConnection(mContext.getContext(), this);
            mSaveServiceConnection.startSave(intent);
        }catch(Exception ex){
            Log.d("yy", "save path decode utf8 failed " + ex.toString());
            Bundle data = new Bundle();
            data.putString(SaveService.ERROR_MSG, ex.toString());
            // The failure goes through onImageSaved like a service result, so progress is
            // dismissed and the exception text is shown; STATUS_FAILED falls into its final else
            // branch.
            onImageSaved(SaveService.STATUS_FAILED, data);
        }
    }

    /**
     * Post Save Event
     */
    private void onPostSave(Context context) {
        // TYPE_NONE, or any other value, does nothing after a save.
        if (mType == TYPE_SAVE) {
            // show a toast to inform user
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.save_success));
            // The saved path is appended straight after the success text with no separator added
            // here.
            sb.append(mSavePath);

            Utility.showToast(context, sb.toString());
        } else if (mType == TYPE_SHARE) {
            // share to contacts
            share(context);
        } else if (mType == TYPE_IMMIO) {
            // ask user whether to export to Imm.io
            showImmIoDialog(context);
        } else if (mType == TYPE_NEW_IMMIO){
            shareByImmio(context);
        }
    }

    /**
     * Share to contacts
     */
    private void share(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mMediaUri));
        context.startActivity(intent);
    }

    private void shareByImmio(Context context){
        if(!NetworkManager.isOnline(context)){
            showError(context.getString(R.string.network_not_available));
        }    
    }


    @Override
    public void onImageSaved(int status, Bundle data) {
        Context context = mContext.getContext();

        String sizeName = "";
        int[] imageSize = new int[2];

        try {
            // The finished connection is dropped first, so onStart and onStop no longer reach it.
            mSaveServiceConnection = null;

            // The loop body runs once; every branch ends in the break below or in the retry's
            // return.
            while(true){
                if (status == SaveService.STATUS_SUCCESS){
                    // saved by the service
                    mSaved = true;
                    mSavePath = data.getString(Utility.EXTRA_SAVE_PATH);
                    mMediaUri = data.getString(Utility.EXTRA_MEDIA_URI);
                    // Replaces the zeroed default with the width and height array the service
                    // returns.
                    imageSize = data.getIntArray(SaveService.SAVED_IMAGE_SIZE);
                    sizeName = data.getString(Utility.EXTRA_SAVE_SIZE);
                }else if (status == SaveService.STATUS_FAILED_TO_OPEN_SRC){
                    // fall back to saving the preview image
                    mSaved = false;
                    // Fallback that writes the in-memory preview as JPEG into the same directory
                    // under the same name; mSaved becomes true only if that write completes.
                    try{
                        ImageSaveResult saveResult =
                                ImageUtility.saveImage(context, mImage, mImageMetadata ,
                                        mSaveDir, getSaveName(mOriginalImageName), Bitmap.CompressFormat.JPEG);
                        mSaved = true;
                        mSavePath = saveResult.getFile().getAbsolutePath();
                        mMediaUri = saveResult.getMediaUri().toString();
                        sizeName = SIZE_PREVIEW;
                        imageSize[0] = mImage.getWidth();
                        imageSize[1] = mImage.getHeight();
                    }catch(IOException ex){
                        LogUtil.w("Save preview also failed!");
                    }
                }else if (status == SaveService.STATUS_OUT_OF_MEMORY){
                    // out of memory: retry with fewer pixels
                    int newSavePixel = (int)(mTargetSaveSize.PixelNumber * 0.75);
                    LogUtil.w("OutOfMemoryError: Retry to save with: " + newSavePixel);
                    mTargetSaveSize = new SaveSizeCalulator.SaveSize(mTargetSaveSize.DisplayText,
                                    mTargetSaveSize.Text, newSavePixel);
                    saveImageByService(context, mTargetSaveSize);
                    // The finally block still runs, but its status check skips the end handling,
                    // so the progress dialog stays up during the retry.
                    return;
                }else{
                    // Every other status, including STATUS_FAILED, ends the save as failed.
                    mSaved = false;
                }

                break;
            }
        } finally {
            // a retry keeps the save in progress
            if (status != SaveService.STATUS_OUT_OF_MEMORY) {
                // Runs for every status except out-of-memory, whether the save succeeded, fell
                // back or failed.
                dismissProgress();
                // The host hears the outcome before the post-save action runs. When nothing was
                // saved, sizeName stays "" and the size stays {0, 0}.
                mContext.onEndSave(mSaved, data, mType, sizeName, imageSize);
                if (mSaved) {
                    onPostSave(context);
                } else {
                    // Titled with the save-failed text; the message is the service's error, or the
                    // exception text from saveImageByService.
                    showError(context.getString(R.string.save_failed),
                            data.getString(SaveService.ERROR_MSG));
                }

                // Frees the bitmap and operations only after the outcome has been reported and
                // acted on.
                clear();
            }
        }
    }


    /**
     * Shows the progress dialog with export texts while the export runs; onImmioResult dismisses
     * it.
     */
    @Override
    public void onImmioPreExecute() {
        showProgress(mContext.getContext(),
                R.string.export, R.string.export_immio_progress_message);
    }

    @Override
    public void onImmioResult(String url, String errorMessage) {
        dismissProgress();
        // A null or empty URL counts as a failure: the host gets errorMessage and the same text is
        // shown in the error dialog.
        if (url == null || url.length() == 0) {
            mContext.onSaveError(mType, errorMessage);
            showError(errorMessage);
        } else {
            // The URL is stored before the dialog is shown because onPrepareDialog reads it from
            // this field.
            mImmioUrl = url;
            mContext.showDialog(DIALOG_IMMIO_RESULT_ID);
        }
    }

}
