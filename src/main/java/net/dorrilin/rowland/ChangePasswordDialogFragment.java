/*
 * Runs a change-password dialog that collects the current password, a new one and a confirmation.
 * onCreateDialog builds the OK/Cancel dialog, and once it is shown the OK button is routed to
 * onClick. onCreateView inflates the three fields and watches the confirmation field, so each edit
 * reruns the mismatch check in onTextChanged. ChangePasswordOnServer sends the current and new
 * passwords to Api.ChangePassword off the main thread. It then reports the server's error text, or
 * a success toast followed by dismissal, and onDestroy cancels it if it is still stored in
 * backgroundTask.
 */
package net.dorrilin.rowland;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.andreabaccega.widget.FormEditText;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends DialogFragment implements
		View.OnClickListener, TextWatcher {
	/**
	 * True while the confirmation text is a prefix of the new password; onTextChanged recomputes
	 * it on every confirmation edit.
	 */
	private boolean updateConfirmed = false;
	private FormEditText originalField;
	private EditText updatedField, confirmationField;
	private AsyncTask backgroundTask;
	private ProgressDialog progress;
    private TextView updatedPasswordMismatch;

	private View dialogView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog dlg = PLUtil
				.getAlertDialogBuilder(getActivity())
				.setTitle("Change Password")
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Replacing the OK button's listener after the dialog is shown stops a tap from
				// closing the dialog automatically, so onClick decides when it closes.
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						ChangePasswordDialogFragment.this);
			}
		});

		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		dialogView = PLUtil.inflate(R.layout.change_password, container);

		originalField = (FormEditText) dialogView.findViewById(R.id.current);
		updatedField = (EditText) dialogView.findViewById(R.id.updated);
		confirmationField = (EditText) dialogView.findViewById(R.id.confirm);
        updatedPasswordMismatch = (TextView) dialogView.findViewById(R.id.error_message);

		// Only the confirmation field is watched, so editing the new password alone does not
		// refresh the mismatch state.
		confirmationField.addTextChangedListener(this);

		return dialogView;
	}

	@Override
	public void onDestroy() {
		if (backgroundTask != null) {
			// cancel(false) lets a running request finish, but onCancelled then runs instead of
			// onPostExecute, so dismiss() is not called on a destroyed fragment.
			backgroundTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		PLUtil.toggleSoftKeyboard(originalField);

		originalField.getText();
		updatedField.getText();

        // The validation configured on the current-password field decides whether the toast
        // appears.
        if(originalField.testValidity()){
            Toast.makeText(getSupportActivity(), "Valid", Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Matching is by prefix. With the new password "secret", a confirmation of "sec" or an
		// empty one counts as confirmed and hides the error icon and message, while "sex" shows
		// them.
		if (updatedField.getText() != null
				&& updatedField.getText().toString()
						.startsWith(confirmationField.getText().toString())) {

			updateConfirmed = true;
			confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
			updatedPasswordMismatch.setVisibility(View.INVISIBLE);
        } else {
            updateConfirmed = false;
			confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.indicator_input_error, 0);
			updatedPasswordMismatch.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private class ChangePasswordOnServer extends AsyncTask<CharSequence, Void, String> {
		@Override
		protected String doInBackground(CharSequence... params) {
			JSONObject res = Api.ChangePassword(params[0].toString(),
					params[1].toString());

			if (res == null) {
				return "Unknown error occurred. Please try again later.";
			}

			// A reply with no "error" key yields null, which onPostExecute treats as success.
			return res.optString("error", null);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Both cancellation and completion dismiss the shared progress dialog, so it has to be
			// set before the task runs.
			progress.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			backgroundTask = null;
			progress.dismiss();

			Toast.makeText(getActivity(),
					result != null ? result : "Password successfully changed.",
					Toast.LENGTH_SHORT).show();

			if (result == null) {
				// The dialog closes only on success; on an error it stays open with the typed
				// values.
				dismiss();
			}
		}

	}

}
