/*
 * Collects a tip (text, a category, an optional target organization, optional contact details, an
 * optional device location and an optional photo) and posts it to the server as a multipart form.
 * onCreate restores the last draft from the "tipline_*" settings and from account records.
 * onDestroy writes the draft back, so those settings are the state shared between launches. A
 * photo arrives through the menu intents and onActivityResult; FetchAndSaveImage scales it and
 * rewrites it to the file at mImageURI, and SetSnapshotImageView shows it. The location toggle
 * starts provider updates and a 10-second timeout, and SubmitTipListener validates the form before
 * SendTip builds and sends the request off the UI thread.
 */
package net.dorrilin.rowland;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.model.EmailAddress;
import net.dorrilin.rowland.model.PhoneNumber;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class TipLine extends PLFragmentActivity implements LocationListener {

    /**
     * Status codes that FetchAndSaveImage.doInBackground returns and its onPostExecute compares;
     * those two methods are the only readers, so only distinctness matters.
     */
    private static int NOT_IMAGE = 3;
    private static int ERROR = 2;
    private static int SUCCESS = 1;

    /**
     * Filled once in onCreate by splitting the comma-separated tip_categories setting; get(0)
     * there and in getCategory assume the list holds at least one entry.
     */
    private List<String> mCategories = new ArrayList<String>();

    /**
     * Request codes that onActivityResult uses to tell the organization chooser, gallery pick and
     * camera capture results apart.
     */
    private static final int CHOOSE_ORG_REQUEST_CODE = 12;
    private static final int CHOOSE_PIC_REQUEST_CODE = 13;
    private static final int TAKE_PIC_REQUEST_CODE = 14;

    /**
     * View references looked up once in onCreate and read by every listener and task below.
     */
    private ViewHolder mViewHolder = new ViewHolder();

    /**
     * True while the location toggle is on. onDestroy persists it, and onCreate reads it back
     * inverted before performClick flips it again.
     */
    private boolean mUseLocation = false;
    /**
     * When true, the contact fields are hidden, skipped by validation and left out of the request.
     */
    private boolean mAnonymous = true;
    /**
     * Whether mImageURI holds a photo to attach. FetchAndSaveImage sets it on success; removing
     * the photo or the success dialog clears it; onDestroy saves or deletes tipline_image from it.
     */
    private boolean hasImage = false;
    /**
     * Set by any edit to name, phone or email; onDestroy saves contact settings only when it is
     * true.
     */
    private boolean contactInfoChanged = false;

    private String mSelectedCategory;
    /**
     * Reassigned to a fixed photo.jpg file each time the options menu is built, or restored from
     * tipline_image in onCreate. The camera writes here, and FetchAndSaveImage overwrites it with
     * the scaled copy even for gallery picks.
     */
    private Uri mImageURI;

    /**
     * Kept so a running preview load can be cancelled before a new one starts and in onDestroy.
     */
    private SetSnapshotImageView mSetSnapshotImageViewTask;

    /**
     * Null when no stored id matches a row or the query fails; the organizationID part is then
     * left out of the request.
     */
    private Organization selectedOrganization;

    /**
     * Pending location timeout; cancelled on a fix, when the toggle turns off, before a new one is
     * scheduled and in onDestroy.
     */
    private ScheduledFuture mLocationSearchScheduledFuture;
    /**
     * One task instance reused by every schedule call.
     */
    private LocationTimeoutTask mTimeoutTask = new LocationTimeoutTask();
    /**
     * Latest fix, null until onLocationChanged first runs; getLatitude and getLongitude turn null
     * into "Unknown".
     */
    private Location mLocation;

    /**
     * ORMLite helper obtained when the activity object is constructed, before onCreate.
     */
    private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tipline);

        mCategories.addAll(Arrays.asList(PLUtil.getSetting("tip_categories", "").split(",")));
        // The saved category is shown as is, falling back to the first list entry when nothing is
        // saved.
        mSelectedCategory = PLUtil.getSetting("tipline_category", mCategories.get(0));
        // The organization id falls back to the login organization, then to -1; queryForId returns
        // null when no row has that id.
        int selectedOrgId = PLUtil.getSetting("tipline_organization", PLUtil.getSetting("login_organization", -1));
        try {
            selectedOrganization = db.getOrganizations().queryForId(selectedOrgId);
        } catch (java.sql.SQLException e) {
            PLLog.printStackTrace(e);
            selectedOrganization = null;
        }

        mViewHolder.tip_snapshot = (ImageView) findViewById(R.id.tip_snapshot);
        mViewHolder.category = (TextView) findViewById(R.id.category);
        mViewHolder.tip_category = (LinearLayout) findViewById(R.id.tip_category);
        mViewHolder.organization = (TextView) findViewById(R.id.organization);
        mViewHolder.tip_target_organization = (LinearLayout) findViewById(R.id.tip_target_organization);
        mViewHolder.tip_anonymous = (CheckedTextView) findViewById(R.id.tip_anonymous);
        mViewHolder.tip_location = (CheckedTextView) findViewById(R.id.tip_location);
        mViewHolder.tip_location_searching = (LinearLayout) findViewById(R.id.tip_location_searching);
        mViewHolder.tip_map = (LinearLayout) findViewById(R.id.tip_map);
        mViewHolder.tip_submit = (Button) findViewById(R.id.tip_submit);
        mViewHolder.tip_tipper = (LinearLayout) findViewById(R.id.tip_tipper);
        mViewHolder.tip_text = (EditText) findViewById(R.id.tip_text);
        mViewHolder.name = (EditText) findViewById(R.id.name);
        mViewHolder.phone = (EditText) findViewById(R.id.phone);
        mViewHolder.email = (EditText) findViewById(R.id.email);

        // The emergency notice is shown on every creation while the setting is true, which is its
        // default.
        if (PLUtil.getSetting("tipLineShow911Alert", true)) {
            PLUtil.getAlertDialogBuilder(this)
                    .setMessage(getString(R.string.tipline_dial_911_if_emergency))
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        // Hint choice: with the alert setting off, the feedback hint; with it on and outside the
        // K12 market, the request hint; otherwise the layout's own hint stays.
        if (!PLUtil.getSetting("tipLineShow911Alert", true)) {
            mViewHolder.tip_text.setHint(R.string.enter_feedback);
        } else if (!PLUtil.isK12Market())
            mViewHolder.tip_text.setHint(R.string.enter_request);

        // Outside the K12 market the organization row and its divider are hidden, but a stored
        // organization is still loaded and sent.
        if (!PLUtil.isK12Market()) {
            findViewById(R.id.tip_target_organization).setVisibility(View.GONE);
            findViewById(R.id.tip_target_organization_divider).setVisibility(View.GONE);
        }

        // With one category or none the picker row is hidden and getCategory returns the first
        // list entry instead of reading the view.
        if (mCategories.size() <= 1) {
            mViewHolder.tip_category.setVisibility(View.GONE);
        } else {

            mViewHolder.category.setText(mSelectedCategory);
            mViewHolder.tip_category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PLUtil.getAlertDialogBuilder(TipLine.this)
                            .setTitle(getString(R.string.category))
                            .setItems(mCategories.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // Saved at once so the next launch preselects this category.
                                    mSelectedCategory = mCategories.get(item);
                                    mViewHolder.category.setText(mSelectedCategory);
                                    PLUtil.addSetting("tipline_category", mSelectedCategory);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create()
                            .show();
                }
            });
        }

        if (selectedOrganization == null)
            mViewHolder.organization.setText("No organization selected");
        else
            mViewHolder.organization.setText(selectedOrganization.getName());
        mViewHolder.tip_target_organization.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The chooser's "org" extra is read in onActivityResult under
                // CHOOSE_ORG_REQUEST_CODE.
                Intent i = new Intent(TipLine.this, TipLineOrgChooser.class);
                i.putExtra("title", getString(R.string.school));
                i.putExtra("logo", R.drawable.ic_tipline);
                startActivityForResult(i, CHOOSE_ORG_REQUEST_CODE);
            }
        });

        mViewHolder.tip_anonymous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnonymous = !mAnonymous;
                setAnonymousUI();
            }
        });

        mViewHolder.tip_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning on registers every enabled provider with zero minimum time and distance,
                // so each fix calls onLocationChanged, and schedules the timeout after cancelling
                // any earlier one.
                if (!mUseLocation) {
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    for (String provider : lm.getProviders(true)) {
                        PLUtil.Log("provider: " + provider);
                        lm.requestLocationUpdates(provider, 0, 0.0f, TipLine.this);
                    }
                    ((CheckedTextView) view).setChecked(true);
                    mViewHolder.tip_location_searching.setVisibility(View.VISIBLE);
                    if (mLocationSearchScheduledFuture != null)
                        mLocationSearchScheduledFuture.cancel(true);
                    // A new single-thread executor is created per schedule; LocationTimeoutTask
                    // posts its work back to the UI thread.
                    mLocationSearchScheduledFuture = Executors.newScheduledThreadPool(1).schedule(mTimeoutTask, 10,
                            TimeUnit.SECONDS);
                } else {
                    // Turning off cancels the timeout, hides both location rows and unregisters
                    // from every provider.
                    if (mLocationSearchScheduledFuture != null)
                        mLocationSearchScheduledFuture.cancel(true);
                    ((CheckedTextView) view).setChecked(false);
                    mViewHolder.tip_location_searching.setVisibility(View.GONE);
                    mViewHolder.tip_map.setVisibility(View.GONE);
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    lm.removeUpdates(TipLine.this);
                }
                // Flipped after both branches so each branch tests the state from before the
                // click.
                mUseLocation = !mUseLocation;
            }
        });

        mViewHolder.tip_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The map row is made visible in onLocationChanged after mLocation is set. For
                    // latitude 40.1 and longitude -75.2 this builds
                    // "geo:40.1,-75.2?q=40.1,-75.2&z=2"; if starting it throws, for example when
                    // no app handles geo URIs, a web maps URL with the same coordinates is opened.
                    String location = mLocation.getLatitude() + "," + mLocation.getLongitude();
                    String uri = String.format("geo:%1$s?q=%1$s&z=2", location);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                            "http://maps.google.com/maps?q=%1$s,%2$s", mLocation.getLatitude(), mLocation.getLongitude()))));
                }
            }
        });

        mViewHolder.tip_submit.setOnClickListener(new SubmitTipListener());

        mViewHolder.tip_category.requestFocus();

        mViewHolder.tip_snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Item 0 opens mImageURI in a viewer; item 1 drops the photo by clearing hasImage
                // and hiding the preview, leaving the file on disk.
                String[] items = {getString(R.string.View_Photo), getString(R.string.Remove_Photo)};

                PLUtil.getAlertDialogBuilder(TipLine.this).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(mImageURI, "image/*");
                            startActivity(i);
                        } else {
                            hasImage = false;
                            view.setVisibility(View.GONE);

                        }
                    }
                }).show();
            }
        });

        // Saved contact settings take precedence; account records fill only values still null, and
        // when logged out all three may stay null.
        String defaultName = PLUtil.getSetting("tipline_name", (String) null);
        String defaultPhone = PLUtil.getSetting("tipline_phone", (String) null);
        String defaultEmail = PLUtil.getSetting("tipline_email", (String) null);
        if (PLUtil.isLoggedIn()) {
            int myID = PLUtil.getMyAccountID();
            try {
                if (defaultName == null) {
                    // Looks up the same id held in myID.
                    Account me = db.getAccounts().queryForId(PLUtil.getMyAccountID());
                    if (me != null)
                        defaultName = me.getName();
                }
                // The home screen stores the account's phone numbers in PhoneNumber.
                Dao<PhoneNumber, Integer> phoneNumbers = db.getPhoneNumbers();
                if (defaultPhone == null) {
                    // Takes the first enabled phone number stored for the account.
                    PhoneNumber phone = phoneNumbers.queryForFirst(phoneNumbers.queryBuilder().where()
                            .eq("accountID", myID)
                            .and().eq("enabled", true)
                            .prepare());
                    if (phone != null)
                        defaultPhone = phone.getValue();
                }
                if (defaultEmail == null) {
                    // Takes the first enabled email address for the account; an empty result
                    // leaves defaultEmail null.
                    List<EmailAddress> email = db.getDao(EmailAddress.class).queryBuilder().where()
                            .eq("accountID", myID)
                            .and().eq("enabled", true)
                            .query();
                    if (!email.isEmpty())
                        defaultEmail = email.get(0).getValue();
                }
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }

        // Restores tip text that was saved but not sent; a successful submission clears it before
        // finish so the next launch starts empty.
        String lastTip = PLUtil.getSetting("tipline_tip", "");
        mViewHolder.name.setText(defaultName);
        mViewHolder.phone.setText(defaultPhone);
        mViewHolder.email.setText(defaultEmail);
        mViewHolder.tip_text.setText(lastTip);
        // Watchers are attached after the setText calls above, so pre-filling does not mark
        // contact info as changed.
        mViewHolder.name.addTextChangedListener(new EditTextTextWatcher());
        mViewHolder.phone.addTextChangedListener(new EditTextTextWatcher());
        mViewHolder.email.addTextChangedListener(new EditTextTextWatcher());

        // The stored flag is inverted so performClick flips it back while running the toggle
        // listener, which starts provider updates and the timeout. Example: stored true sets
        // false, the click takes the turn-on branch and leaves true.
        mUseLocation = !PLUtil.getSetting("tipline_location", false);
        mViewHolder.tip_location.performClick();
        mAnonymous = PLUtil.getSetting("tipline_anonymous", true);
        setAnonymousUI();

        // A saved tipline_image means a photo survived the last session; its URI is restored and
        // the preview loaded in the background.
        hasImage = PLUtil.getSetting("tipline_image", (String) null) == null ? false : true;

        if (hasImage) {
            mImageURI = Uri.parse(PLUtil.getSetting("tipline_image", ""));
            mSetSnapshotImageViewTask = new SetSnapshotImageView();
            mSetSnapshotImageViewTask.execute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Photos live in a market-dependent folder under the public Pictures directory; if it
        // cannot be created the menu stays empty and no photo options appear.
        String folder = "ParentLink";
        if (!PLUtil.isK12Market())
            folder = "ParlantMCS";

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folder);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return true;
            }
        }
        // The fixed file name means each new capture or pick replaces the previous photo.
        File imgFile = new File(mediaStorageDir.getPath() + File.separator
                + "photo.jpg");
        mImageURI = Uri.fromFile(imgFile);

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // With a back or front camera the menu resource supplies camera and gallery items, and the
        // camera intent is told to write to mImageURI; without one, only a gallery item is added.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            new MenuInflater(this).inflate(R.menu.tipline, menu);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageURI);

            menu.findItem(R.id.ab_camera).setIntent(cameraIntent);
            menu.findItem(R.id.ab_gallery).setIntent(galleryIntent);
        } else {
            menu.add(0, R.id.ab_gallery, 0, R.string.from_gallery)
                    .setIcon(R.drawable.ic_menu_gallery)
                    .setIntent(galleryIntent)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.ab_gallery:
                // The gallery intent is wrapped in a chooser; both results arrive in
                // onActivityResult with their request codes.
                startActivityForResult(Intent.createChooser(menuItem.getIntent(),
                        "Select Picture"), CHOOSE_PIC_REQUEST_CODE);
                break;
            case R.id.ab_camera:
                startActivityForResult(menuItem.getIntent(), TAKE_PIC_REQUEST_CODE);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard using the tip text field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mViewHolder.tip_text.getApplicationWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending preview load before the views go away.
        if (mSetSnapshotImageViewTask != null) {
            mSetSnapshotImageViewTask.cancel(true);
        }

        // Persists the draft; the tip text is saved even when empty, which is how a sent tip is
        // cleared.
        PLUtil.addSetting("tipline_anonymous", mAnonymous);
        PLUtil.addSetting("tipline_location", mUseLocation);
        String tip = mViewHolder.tip_text.getText().toString();
        PLUtil.addSetting("tipline_tip", tip);
        if (hasImage) {
            PLUtil.addSetting("tipline_image", mImageURI.toString());
        } else {
            PLUtil.deleteSetting("tipline_image");
        }
        // Contact values are saved only after an edit. getPhone and getEmail return null for
        // malformed input, so an invalid entry leaves the earlier saved value in place; the name
        // is never null, so it is saved whenever anything changed.
        String name = mViewHolder.name.getText().toString();
        String phone = getPhone();
        String email = getEmail();
        if (contactInfoChanged) {
            if (name != null)
                PLUtil.addSetting("tipline_name", name);
            if (phone != null)
                PLUtil.addSetting("tipline_phone", phone);
            if (email != null)
                PLUtil.addSetting("tipline_email", email);
        }

        // Stops location updates and the timeout so neither outlives the activity.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        lm.removeUpdates(this);
        if (mLocationSearchScheduledFuture != null)
            mLocationSearchScheduledFuture.cancel(true);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; any other result code is handled.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CHOOSE_ORG_REQUEST_CODE:
                    // Only a non-null organization replaces the current one and is saved for the
                    // next launch.
                    Organization org = (Organization) data.getSerializableExtra("org");
                    if (org != null) {
                        selectedOrganization = org;
                        mViewHolder.organization.setText(selectedOrganization.getName());
                        PLUtil.addSetting("tipline_organization", selectedOrganization.getId());
                    }
                    break;
                case CHOOSE_PIC_REQUEST_CODE:
                case TAKE_PIC_REQUEST_CODE:

                    // The camera wrote to mImageURI, so that is the source; a gallery pick
                    // supplies its own URI in data. Either way FetchAndSaveImage writes the scaled
                    // result to mImageURI's path.
                    Uri uri = mImageURI;

                    if (requestCode == CHOOSE_PIC_REQUEST_CODE && data != null) {
                        uri = data.getData();
                    }
                    new FetchAndSaveImage().execute(uri);
                    break;
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces mLocation, hides the searching row, shows the map row and cancels the
        // timeout; updates keep arriving until something removes them.
        mLocation = location;
        mViewHolder.tip_location_searching.setVisibility(View.GONE);
        mViewHolder.tip_map.setVisibility(View.VISIBLE);
        mLocationSearchScheduledFuture.cancel(true);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Shows the contact fields only when not anonymous and keeps the check mark in step with
     * mAnonymous.
     */
    private void setAnonymousUI() {
        if (!mAnonymous) {
            mViewHolder.tip_tipper.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.tip_tipper.setVisibility(View.GONE);
        }
        mViewHolder.tip_anonymous.setChecked(mAnonymous);
    }

    private static class ViewHolder {
        protected LinearLayout tip_category;
        protected TextView category;
        protected LinearLayout tip_target_organization;
        protected TextView organization;
        protected CheckedTextView tip_anonymous;
        protected CheckedTextView tip_location;
        protected LinearLayout tip_location_searching;
        protected LinearLayout tip_map;
        protected Button tip_submit;
        protected LinearLayout tip_tipper;
        protected ImageView tip_snapshot;

        protected EditText tip_text;
        protected EditText name;
        protected EditText phone;
        protected EditText email;
    }

    private String getEmail() {
        String email = mViewHolder.email.getText().toString();
        if (!"".equals(email) && !email.matches(".+?@.+?\\..{2,4}"))
            email = null;
        return email;
    }

    /**
     * Keeps digits only and drops one leading 1, then the length must be listed in
     * valid_phone_lengths (default "10"). Example: "+1 (555) 123-4567" becomes "15551234567", then
     * "5551234567", length 10, kept; "555-1234" gives length 7 and returns null unless 7 is
     * listed. Empty input returns "".
     */
    private String getPhone() {
        String phone = mViewHolder.phone.getText().toString().replaceAll("[^0-9]", "");
        // For valid 11-digit phone numbers starting with '1', strip the leading
        // 1.
        if (phone.startsWith("1"))
            phone = phone.substring(1);

        List<String> phoneLengths = Lists.newArrayList(PLUtil.split(PLUtil.getSetting("valid_phone_lengths", "10")));
        if (!phoneLengths.contains(String.valueOf(phone.length())) && !"".equals(phone))
            phone = null;

        return phone;
    }

    /**
     * With more than one category the picker's label is returned, which shows mSelectedCategory.
     */
    private String getCategory() {
        if (mCategories.size() <= 1) {
            return mCategories.get(0);
        }
        return (String) mViewHolder.category.getText();
    }

    /**
     * "Unknown" is sent when location is on but no fix has arrived yet.
     */
    private String getLatitude() {
        return mLocation != null ? String.valueOf(mLocation.getLatitude()) : "Unknown";
    }

    private String getLongitude() {
        return mLocation != null ? String.valueOf(mLocation.getLongitude()) : "Unknown";
    }

    // SubmitTipListener Class
    class SubmitTipListener implements View.OnClickListener {

        public void onClick(View view) {

            // Gathers every validation message so they are shown together in one dialog.
            List<String> errors = new ArrayList<String>();
            if ("".equals(mViewHolder.tip_text.getText().toString())) {
                errors.add(getString(R.string.please_provide_description));
            }

            // Contact checks run only when not anonymous; since empty fields come back as "", only
            // malformed values are rejected.
            if (!mAnonymous) {
                String phone = getPhone();
                String email = getEmail();
                if (phone == null) {
                    errors.add(getString(R.string.Please_provide_a_valid_phone_number));
                }
                if (email == null) {
                    errors.add(getString(R.string.Please_provide_a_valid_email_address));
                }
            }
            if (errors.size() != 0) {
                // The error dialog cannot be dismissed by touching outside it.
                PLUtil.getAlertDialogBuilder(TipLine.this)
                        .setMessage(TextUtils.join("\n", errors))
                        .setPositiveButton(R.string.ok, null).show()
                        .setCanceledOnTouchOutside(false);
            } else {
                new SendTip().execute();
            }

        }
    }

    class SendTip extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog shown until onPostExecute dismisses it.
            dlg = ProgressDialog.show(TipLine.this, "", "Submitting...", true);
        }

        @Override
        protected JSONObject doInBackground(Void... v) {

            // With no network, null is returned, which onPostExecute reports as a server failure.
            if (!PLUtil.NetworkOn()) {
                return null;
            }
            // Strict multipart mode with a fixed boundary and UTF-8 for text parts.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, "---------------------------14737809831466499882746641449", Charsets.UTF_8);
            try {
                entity.addPart("text", new StringBody(mViewHolder.tip_text.getText().toString(), Charsets.UTF_8));
                entity.addPart("category", new StringBody(getCategory(), Charsets.UTF_8));
                // With no organization stored or picked, the part is left out.
                if (selectedOrganization != null)
                    entity.addPart("organizationID", new StringBody(String.valueOf(selectedOrganization.getId())));
                // Anonymity is sent as "1" or "0".
                entity.addPart("anonymous", new StringBody(String
                        .valueOf(mAnonymous ? 1 : 0)));
                if (!mAnonymous) {
                    entity.addPart("name", new StringBody(mViewHolder.name.getText().toString(), Charsets.UTF_8));
                    entity.addPart("phoneNumber", new StringBody(getPhone()));
                    entity.addPart("emailAddress", new StringBody(getEmail(), Charsets.UTF_8));
                }
                // With location on, the coordinates (or "Unknown") are added and provider updates
                // are stopped.
                if (mUseLocation) {
                    entity.addPart("latitude", new StringBody(getLatitude()));
                    entity.addPart("longitude", new StringBody(getLongitude()));
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    lm.removeUpdates(TipLine.this);
                }
                // The photo is read back from mImageURI and encoded as PNG, where the quality
                // argument has no effect; an IOException just leaves out the photo part.
                if (hasImage) {

                    try {
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageURI);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] image = bos.toByteArray();
                        if (image != null) {
                            entity.addPart("photo", new ByteArrayBody(image, "photo"));
                        }
                    } catch (IOException e) {
                    }

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The parsed JSON response, or null, goes to onPostExecute.
            return Api.tipSubmit(entity);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            dlg.dismiss();
            // A null response or a missing receiptMessage counts as failure. On success, the
            // dialog's OK clears the text and photo flag before finish, so onDestroy saves an
            // empty draft and deletes tipline_image.
            boolean fail = response == null;
            String actualResponse = null;

            if (response != null) {
                try {
                    actualResponse = response.getString("receiptMessage");
                    PLUtil.getAlertDialogBuilder(TipLine.this)
                            .setMessage(actualResponse)
                            .setTitle(getString(R.string.success))
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface, int i) {
                                            mViewHolder.tip_text.setText("");
                                            hasImage = false;
                                            finish();
                                        }
                                    }).setCancelable(false).show()
                            .setCanceledOnTouchOutside(false);
                } catch (JSONException e) {
                    fail = true;
                    e.printStackTrace();
                }
            }

            if (fail) {
                PLUtil.getAlertDialogBuilder(TipLine.this)
                        .setMessage(R.string.tip_server_fail)
                        .setPositiveButton(getString(R.string.ok), null).show()
                        .setCanceledOnTouchOutside(false);
            }
        }
    }

    class FetchAndSaveImage extends AsyncTask<Uri, Void, Integer> {

        ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            // Unlike the submit dialog, this progress dialog can be cancelled by the user.
            dlg = ProgressDialog.show(TipLine.this, "", getString(R.string.loading), true, true);
            dlg.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            try {
                Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uris[0]);

                if (bmp == null)
                    return NOT_IMAGE;

                // Resize image to MAX 1024 px on one side
                int origWidth = bmp.getWidth();
                int origHeight = bmp.getHeight();
                final int MAX_SIDE = 1024;
                float aspectRatio = (float) origWidth / (float) origHeight;
                // Keeps the aspect ratio with the longer side at 1024. Example: 3000x2000 has
                // ratio 1.5, giving 1024x682; 2000x3000 gives 682x1024; a square gives 1024x1024
                // because the width test is strict. Smaller images are scaled up, so 500x400
                // becomes 1024x819.
                int width = (int) (origWidth > origHeight ? MAX_SIDE : (MAX_SIDE * aspectRatio));
                int height = (int) (origWidth > origHeight ? (MAX_SIDE / aspectRatio) : MAX_SIDE);
                // extractThumbnail scales and centre-crops to the exact size and recycles the
                // source bitmap.
                bmp = ThumbnailUtils.extractThumbnail(bmp, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                // Writes PNG data to mImageURI's path, replacing whatever the camera stored there.
                FileOutputStream out = new FileOutputStream(new File(mImageURI.getPath()));
                bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                return SUCCESS;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Reached after an IOException or OutOfMemoryError; the dialog then shows the generic
            // error.
            return ERROR;
        }

        @Override
        protected void onPostExecute(Integer status) {
            dlg.dismiss();
            // On success the photo flag is set and the preview reloaded, cancelling any earlier
            // load first.
            if (status.intValue() == SUCCESS) {
                hasImage = true;
                if (mSetSnapshotImageViewTask != null) {
                    mSetSnapshotImageViewTask.cancel(true);
                }
                mSetSnapshotImageViewTask = new SetSnapshotImageView();
                mSetSnapshotImageViewTask.execute();
            } else {
                // ERROR maps to the generic error message and NOT_IMAGE to the not-an-image
                // message.
                PLUtil.getAlertDialogBuilder(TipLine.this).setMessage(status == ERROR ? R.string.error_occurred : R.string.error_not_an_image).setPositiveButton(
                        R.string.ok, null).show();
            }
        }
    }

    /**
     * Runs on the scheduler's thread, so its UI changes are posted to the main thread; it resets
     * the toggle and state just as turning location off does.
     */
    class LocationTimeoutTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TipLine.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
                    mViewHolder.tip_location.setChecked(false);
                    mViewHolder.tip_location_searching.setVisibility(View.GONE);
                    mViewHolder.tip_map.setVisibility(View.GONE);
                    mUseLocation = false;
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    lm.removeUpdates(TipLine.this);
                }
            });
        }
    }

    // SetSnapshotImageView Class
    class SetSnapshotImageView extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... none) {
            Bitmap bitmap;
            try {
                // Reads the full image from mImageURI on the background thread.
                Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageURI);
                // The thumbnail is cropped to the preview view's size, taken from its layout: when
                // onCreate restores a photo, the view has not been laid out yet.
                int width = mViewHolder.tip_snapshot.getLayoutParams().width;
                int height = mViewHolder.tip_snapshot.getLayoutParams().height;
                bitmap = ThumbnailUtils.extractThumbnail(image, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed read passes null, which clears the preview, yet the view is still made
            // visible.
            mViewHolder.tip_snapshot.setImageBitmap(bitmap);
            mViewHolder.tip_snapshot.setVisibility(View.VISIBLE);
        }
    }

    // EditTextTextWatcher Class
    class EditTextTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change, deletion included, marks the contact info as changed.
            contactInfoChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
