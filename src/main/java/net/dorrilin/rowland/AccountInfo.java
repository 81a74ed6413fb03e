/*
 * Screen showing one account: its name and organisations with an optional cached picture, its
 * delivery addresses grouped by type, and its relatives. The account id comes from the "accountID"
 * extra. The user's own account is read from the local database first, while any other id, or a
 * missing local row, starts FetchAccountInfo, which downloads and stores the account and then
 * builds the screen on the UI thread. The activity's methods share one database helper, held from
 * construction until onDestroy, which also cancels a pending fetch. Address editing swaps the
 * edit, new-address and save buttons, and saving writes the pending deleted and added contacts.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ContactInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class AccountInfo extends PLActivity implements View.OnClickListener {
	/**
	 * The helper is taken when the activity is constructed and released in onDestroy. Each
	 * getHelper must be matched by a releaseHelper.
	 */
	private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
	private Account account;
	/**
	 * The running fetch, or null; the fetch clears it when it finishes and onDestroy cancels it if
	 * still set.
	 */
	private AsyncTask backgroundTask;
	private ChangePasswordDialogFragment passwordDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks a missing extra, which only shows an error; no content view is ever set in that
		// case.
		int id = getIntent().getIntExtra("accountID", -1);
		if (id == -1) {
			PLUtil.getAlertDialogBuilder(AccountInfo.this).setTitle(R.string.error)
				.setMessage("Account id not available. Try again later.")
				.setNeutralButton(android.R.string.ok, null)
				.show();

		} else if (PLUtil.getMyAccountID() == id) {
			try {
				// queryForId gives null when no row has this id, which falls back to a download.
				account = db.getAccounts().queryForId(id);
				if (account == null) {
					backgroundTask = new FetchAccountInfo().execute(id);

				} else {
					showAccountInfo();
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				PLUtil.getAlertDialogBuilder(AccountInfo.this).setTitle(R.string.error)
					.setMessage("A database error has occured. Please try again later.")
					.setNeutralButton(android.R.string.ok, null)
					.show();
			}

		} else {
			// Other people's accounts are always downloaded, even when a local row exists.
			backgroundTask = new FetchAccountInfo().execute(id);
		}
		deleteAddressIcon.setBounds(0, 0, (int)getResources().getDimension(R.dimen.abs__action_button_min_width), (int)getResources().getDimension(R.dimen.abs__action_button_min_width));
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running doInBackground finish, but onPostExecute is then not
		// called, so no screen is built after destruction.
		if (backgroundTask != null)
			backgroundTask.cancel(false);
		OpenHelperManager.releaseHelper();

		super.onDestroy();
	}

	/**
	 * Builds the whole screen from account, which must be non-null, reading organisations and
	 * relatives through db on the calling thread.
	 */
	private void showAccountInfo() {
		setContentView(R.layout.account_info);

		List<String> orgNames = Lists.newArrayList();
		for (Organization o : account.getOrganizations(db)) {
			orgNames.add(o.getName());
		}

		CharSequence nameAndOrgs;
		// The name is set at 18 dip and the organisations line at 14 dip, both black, and the two
		// are joined by a newline into the single text of one TextView.
		SpannableString ss = new SpannableString(account.getName());
		ss.setSpan(new AbsoluteSizeSpan(18, true), 0, ss.length(), 0);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
		SpannableString orgs = new SpannableString(PLUtil.join(orgNames));
		orgs.setSpan(new AbsoluteSizeSpan(14, true), 0, orgs.length(), 0);
		orgs.setSpan(new ForegroundColorSpan(Color.BLACK), 0, orgs.length(), 0);
		nameAndOrgs = TextUtils.concat(ss, "\n", orgs);

		TextView myInfo = (TextView)findViewById(R.id.name_and_orgs);
		myInfo.setText(nameAndOrgs);
		if (PLUtil.validateString(account.getProfilePicUrl())) {
			// The picture is shown only if a file is already cached for its URL; nothing is
			// downloaded here.
			File imageFile = PLUtil.getCachedFile(account.getProfilePicUrl());
			if (imageFile.exists()) {
				Drawable pic = Drawable.createFromPath(imageFile.getPath());
				// The view has no height before layout; the picture takes the row's minimum height.
				pic.setBounds(0, 0, (int)getResources().getDimension(R.dimen.two_line_row_height), (int)getResources().getDimension(R.dimen.two_line_row_height));
				myInfo.setCompoundDrawables(pic, null, null, null);
			}
		}
		
		LinearLayout addressContainer = (LinearLayout)findViewById(R.id.addresses);
		List<ContactInfo> phone = Lists.newArrayList();
		List<ContactInfo> email = Lists.newArrayList();
		List<ContactInfo> physical = Lists.newArrayList();
		// Contacts of any other type are left out of the list.
		for (ContactInfo ci: account.getDeliveryAddresses()) {
			if (ci.getType() == ContactInfo.Type.PHONE) {
				phone.add(ci);
			} else if (ci.getType() == ContactInfo.Type.EMAIL) {
				email.add(ci);
			} else if (ci.getType() == ContactInfo.Type.ADDRESS) {
				physical.add(ci);
			}
		}
		
		Comparator<ContactInfo> sortByOrder = new Comparator<ContactInfo>() {
			
			@Override
			public int compare(ContactInfo lhs, ContactInfo rhs) {
				// Sorts ascending by order within one type.
				return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
			}
		};
		Collections.sort(phone, sortByOrder);
		Collections.sort(email, sortByOrder);
		Collections.sort(physical, sortByOrder);
		
		// Reuses the phone list, so the result holds phones, then emails, then physical addresses,
		// each sorted by order. Example: phones with orders 2 and 1 plus one email give phone 1,
		// phone 2, email.
		List<ContactInfo> allAddresses = phone;
		allAddresses.addAll(email);
		allAddresses.addAll(physical);
		
		// An account without addresses gets one non-clickable placeholder row; editContactInfo
		// recognises it by this exact text, so the two strings must match.
		if (allAddresses.isEmpty()) {
			TextView row = (TextView)PLUtil.inflate(R.layout.simple_list_row, addressContainer);
			row.setText("No delivery addresses");
			row.setClickable(false);
			addressContainer.addView(row);

		} else {
			for (ContactInfo ci : allAddresses) {
				TextView row = (TextView)PLUtil.inflate(R.layout.simple_list_row, addressContainer);
				row.setOnClickListener(this);
				// The tag lets the click handlers get the row's ContactInfo; physical addresses
				// show the full address under the location, other types their value.
				row.setTag(ci);
				row.setText(PLUtil.apply2LineStyle(ci.getLocation(), ci.getType() == ContactInfo.Type.ADDRESS ? ci.getFullAddress() : ci.getValue()));
				addressContainer.addView(row);
			}
		}

		List<Relationship> family = Lists.newArrayList(account.getRelationships());
		if (family.isEmpty()) {
			findViewById(R.id.relatives).setVisibility(View.GONE);

		} else {
			// The header shows the type of the first relationship only.
			Relationship.Type type = family.get(0).getType();
			((TextView)findViewById(R.id.relatives)).setText(type.toString());
			ViewGroup container = (ViewGroup)findViewById(R.id.relativesList);
			for (Relationship r : family) {
				try {
					// A relative with a local account gets that account's id as the row id, which
					// FetchFamilyAccountInfo's onPostExecute looks up with findViewById; a
					// database error skips the relative's row entirely.
					Account a = db.getAccounts().queryForId(r.getRelativeID());
					TextView row = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, container);
					row.setText(r.getRelativeName());
					if (a != null)
						row.setId(a.getId());
					container.addView(row);
					
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Downloads the account on a worker thread, stores it, and hands it to the UI through the
	 * activity's account field.
	 */
	private class FetchAccountInfo extends AsyncTask<Integer,Void,Void> {

		@Override
		protected Void doInBackground(Integer... ids) {
			// The task holds the helper itself: onDestroy releases the activity's while a fetch may
			// still run.
			DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
			JSONObject jAccount = Api.AccountGet(ids[0]);

			if (jAccount == null) {
				// A null reply clears account, which onPostExecute reports as an error.
				account = null;

			} else {
				account = new Account(jAccount);

				try {
					// A failed save is only logged; the downloaded account is still shown.
					db.getAccounts().createOrUpdate(account);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
			OpenHelperManager.releaseHelper();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Cleared first so onDestroy does not cancel a task that has already finished.
			backgroundTask = null;
			if (account == null) {
				PLUtil.getAlertDialogBuilder(AccountInfo.this).setTitle(R.string.error)
					.setMessage(getString(R.string.unable_to_retrieve, "account information"))
					.setNeutralButton(android.R.string.ok, null)
					.show();

			} else {
				showAccountInfo();
			}
		}
	}

	/**
	 * Downloads a relative's account by id, saves it, and stores its profile picture as a PNG
	 * named "profilepic-" plus the id in the cache directory; onPostExecute then puts that picture
	 * on the relative's row, found by the account id.
	 */
	private class FetchFamilyAccountInfo extends AsyncTask<Integer,Void,Account> {

		@Override
		protected Account doInBackground(Integer... params) {
			JSONObject relative = Api.AccountGet(params[0]);
			Account a = null;

			try {
				db.saveAccount(relative);
				// Reads back the saved row, so the account returned is the one the database holds.
				a = db.getAccounts().queryForId(params[0]);
				if (PLUtil.validateString(a.getProfilePicUrl())) {
					File profilePic = new File(PLUtil.getCache(), "profilepic-" + a.getId());
					Bitmap bmp = Api.GetImage(a.getProfilePicUrl());
					if (bmp != null) {
						// PNG is lossless, so the quality argument of 100 has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(profilePic));
						bmp.recycle();
					}
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				// A database error returns null, so onPostExecute does nothing; a file error still
				// returns the account.
				a = null;
			} catch (FileNotFoundException e) {
				PLLog.printStackTrace(e);
			}
			return a;
		}

		@Override
		protected void onPostExecute(Account a) {
			if (a != null) {
				TextView row = (TextView)findViewById(a.getId());
				Drawable pic = Drawable.createFromPath(new File(PLUtil.getCache(), "profilepic-" + a.getId()).getPath());
				// No picture URL, or a failed download or write, leaves no file and no drawable.
				if (pic != null) {
					// Sized as a square of the row's current height.
					pic.setBounds(0, 0, row.getHeight(), row.getHeight());
					row.setCompoundDrawables(pic, null, null, null);
				}
			}
		}
	}

	public void changePassword(View v) {
		// A new dialog is created on each call, replacing the stored reference.
		passwordDialog = new ChangePasswordDialogFragment();
		passwordDialog.show(this);
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Loaded from the application context when the activity is constructed, and shared by every
	 * address row.
	 */
	private Drawable deleteAddressIcon = PLApplication.getContext().getResources().getDrawable(android.R.drawable.ic_menu_delete);
	/**
	 * Enters edit mode: hides the pressed button, shows the new-address and save buttons, and
	 * gives every address row except the placeholder the delete icon.
	 */
	public void editContactInfo(View v) {
		v.setVisibility(View.GONE);
		findViewById(R.id.newAddress).setVisibility(View.VISIBLE);
		findViewById(R.id.saveChanges).setVisibility(View.VISIBLE);
		ViewGroup addressGroup = (ViewGroup)findViewById(R.id.addresses);
		for (int i = 0; i < addressGroup.getChildCount(); i++) {
			TextView row = (TextView)addressGroup.getChildAt(i);
			row.setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.row_padding));
			if (!row.getText().equals("No delivery addresses"))
				row.setCompoundDrawablesWithIntrinsicBounds(deleteAddressIcon, null, null, null);
		}
	}

	private int REQ_NEW_ADDRESS = 0;
	public void newAddress(View v) {
		startActivityForResult(new Intent(this, EditDeliveryAddress.class), REQ_NEW_ADDRESS);
	}
	
	private List<ContactInfo> deleted = Lists.newArrayList();
	private List<ContactInfo> added = Lists.newArrayList();
	/**
	 * Leaves edit mode by swapping the buttons back, then deletes the pending deletions and
	 * creates or updates each addition; a database error is logged and skips the remaining writes.
	 */
	public void saveChanges(View v) {
		v.setVisibility(View.GONE);
		findViewById(R.id.newAddress).setVisibility(View.GONE);
		findViewById(R.id.editAddresses).setVisibility(View.VISIBLE);
		
		try {
			Dao<ContactInfo,Integer> addresses = db.getDeliveryAddresses();
			addresses.delete(deleted);
			for (ContactInfo address : added) {
				addresses.createOrUpdate(address);
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}
	}

	public void editAddress(View v) {
		ContactInfo address = (ContactInfo)v.getTag();
		// Only contacts that may not be removed react here, with a message that the school must
		// update them.
		if (!address.isRemoveAllowed()) {
			Toast.makeText(this, "This item must be updated by the school.", Toast.LENGTH_SHORT).show();
		}
	}

	public void deleteAddress(View v) {
		ContactInfo tag = (ContactInfo)v.getTag();
	}

	/**
	 * Sends the two strings, in order, to the password-change call behind a non-cancelable
	 * progress dialog, and returns null on success or the server's error text.
	 */
	private class ChangePasswordTask extends AsyncTask<String,Void,String> {
		ProgressDialog dlg;

		@Override
		protected void onPreExecute() {
			dlg = ProgressDialog.show(AccountInfo.this, "", "Changing password...", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject result = Api.ChangeUserPassword(params[0], params[1]);
			// A reply containing a "success" key counts as success; otherwise the "error" field is
			// returned, or an empty string when it is absent, which still shows the error dialog.
			return result.has("success") ? null : result.optString("error");
		}

		@Override
		protected void onPostExecute(String errors) {
			dlg.dismiss();
			if (errors == null) {
				Toast.makeText(AccountInfo.this, "Password changed successfully.", Toast.LENGTH_SHORT).show();

			} else {
				PLUtil.getAlertDialogBuilder(AccountInfo.this).setTitle(R.string.error)
					.setMessage(String.format("The following errors prevented you from changing your password:\n\n%1$s", errors))
					.setNeutralButton(R.string.ok, null)
					.show();
			}
		}
	}
}
