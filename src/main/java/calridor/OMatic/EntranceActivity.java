/*
 * Base activity that shows a non-cancelable software agreement dialog until the user has accepted
 * it and a data-collection preference exists, and runs an analytics session between onStart and
 * onStop. Accepting stores both preferences as true and dismisses the dialog; rejecting finishes
 * the activity. Because the dialog hooks are final, subclasses add their own dialogs through
 * onCreateDialogInternal and onPrepareDialogInternal.
 */
package calridor.OMatic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.calridor.Utilities.PreferencesUtil;

import calridor.Utilities.AnalyticsUtility;

/**
 * This activity shows with software agreement if needed.
 */
public class EntranceActivity extends Activity {
	private static final int DIALOG_SOFTWARE_AGREEMENT_ID = 0;
	/**
	 * True from onPrepareDialog until the agreement dialog is dismissed.
	 */
	private boolean mShowingEULA;
	/**
	 * Guards start and stop so a session starts at most once and is stopped only if it was
	 * started.
	 */
	private boolean mFlurrySessionStarted;
	
	public EntranceActivity() {
		mFlurrySessionStarted = false;
	}
	
	private void startFlurrySession() {
		// No session starts when analytics is switched off.
		if (AnalyticsUtility.isAnalyticsOpened()) {
			if (!mFlurrySessionStarted) {
				AnalyticsUtility.startSession(this);
				mFlurrySessionStarted = true;
			}
		}
	}
	
	private void stopFlurrySession() {
		if (mFlurrySessionStarted) {
			AnalyticsUtility.stopSession(this);
			mFlurrySessionStarted = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The preference is applied first so startFlurrySession sees the current analytics switch.
		initializeAnalyticsSetting();
	    startFlurrySession();
	}

	/**
	 * Check if the user agrees the agreement.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		checkSoftwareAgreement();

		// If the user has already agreed the agreement, immediately log the
		// event.
		if (this instanceof OMatic && getAgreed()) {
			AnalyticsUtility.sendAppLaunched();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Dismiss the showing EULA dialog once the agreement is accepted.
		if (mShowingEULA && getAgreed() && isAnalyticsViewed()) {
			dismissDialog(DIALOG_SOFTWARE_AGREEMENT_ID);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopFlurrySession();
	}

	/**
	 * Show Software agreement dialog.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SOFTWARE_AGREEMENT_ID:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.software_agreement_title)
					.setMessage(R.string.software_eula)
					.setCancelable(false);
			builder.setPositiveButton(R.string.software_agreement_accept,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final SharedPreferences.Editor editor = PreferencesUtil
									.getEditor(EntranceActivity.this);
							editor.putBoolean(Preferences.AGREE_EULA,
									true);
							editor.putBoolean(
									Preferences.DATA_COLLECTION_PREFERENCE,
									true);
							editor.commit();
							dialog.dismiss();
							AnalyticsUtility.sendAcceptClicked();
						}
					});
			builder.setNegativeButton(R.string.software_agreement_reject,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AnalyticsUtility.sendRejectClicked();
							finish();
						}
					});

			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mShowingEULA = false;
				}
			});
		}
		// Ids other than the agreement dialog fall through to the subclass hook.
		return dialog != null ? dialog : onCreateDialogInternal(id);
	}

	@Override
	protected final void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SOFTWARE_AGREEMENT_ID:
			// Make URL clickable.
			TextView message = (TextView) ((AlertDialog) dialog)
					.findViewById(android.R.id.message);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			// Marking the dialog as showing here lets onResume dismiss it later.
			mShowingEULA = true;
		}
		onPrepareDialogInternal(id, dialog);
	}

	protected Dialog onCreateDialogInternal(int id) {
		return null;
	}

	protected void onPrepareDialogInternal(int id, Dialog dialog) {
	}

	private void initializeAnalyticsSetting() {
		final SharedPreferences preferences = PreferencesUtil
				.getPreferences(this);
		final boolean isAnalyticsSwitchOn = preferences
				.getBoolean(Preferences.DATA_COLLECTION_PREFERENCE, true);
		AnalyticsUtility.setOnAnalytics(isAnalyticsSwitchOn);
	}

	private void checkSoftwareAgreement() {
		final boolean agree = getAgreed();
		final boolean analyticsOn = isAnalyticsViewed();
		// The dialog appears if either the agreement or the data-collection preference is missing.
		if (!agree || !analyticsOn) {
			showDialog(DIALOG_SOFTWARE_AGREEMENT_ID);
		}
	}

	private boolean getAgreed() {
		final SharedPreferences preferences = PreferencesUtil
				.getPreferences(this);
		return preferences
				.getBoolean(Preferences.AGREE_EULA, false);
	}

	private boolean isAnalyticsViewed() {
		// Checks only that the key exists, so a stored false still counts as viewed.
		return PreferencesUtil.getPreferences(this).contains(
				Preferences.DATA_COLLECTION_PREFERENCE);
	}
}
