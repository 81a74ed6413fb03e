/*
 * Shows one staff member's contact page. onCreate fills the name, title and organization from the
 * Intent extras, then calls the subclass's loadPerson with the "id" extra. showInfo overwrites
 * those views from person and reveals the optional bio and class-section areas. showInfo and the
 * callPhone, sendEmail and viewImage click handlers all read person, so they rely on it having
 * been set. ProfileImageLoader fetches a missing photo into its cache file and shows it on the UI
 * thread.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Staff;

import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;

public abstract class AccountViewBase extends PLListActivity {
    /**
     * Every handler below dereferences this, so it must be assigned before any of them runs.
     */
    protected Staff person;
    protected Organization organization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_directory_view);

        setEmptyText(R.string.no_contact_info_available);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("name")) {
            TextView name = (TextView) findViewById(R.id.staff_name);
            name.setText(extras.getString("name"));
        }
        // The title view is hidden when no title extra arrives; showInfo can make it visible
        // again.
        if (extras.containsKey("personTitle")) {
            TextView title = (TextView) findViewById(R.id.staff_title);
            title.setText(extras.getString("personTitle").trim());
        } else {
            findViewById(R.id.staff_title).setVisibility(View.GONE);
        }

        // The organization extra is a serialized Organization; without it the organization line is
        // hidden.
        organization = (Organization)extras.getSerializable("organization");
        if(organization != null){
            TextView orgName = (TextView) findViewById(R.id.staff_organization);
            orgName.setText(organization.getName());
        }
        else {
            findViewById(R.id.staff_organization).setVisibility(View.GONE);
        }

        loadPerson(extras.getInt("id"));
    }

    public void callPhone(View v) {
        // A device with telephony gets a tel: URI. Any other device gets a skype: URI with a "+1 "
        // prefix, so phone 5551234 becomes "skype:+1 5551234".
        boolean isDevicePhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (isDevicePhone) {
            i.setData(Uri.parse("tel:" + person.getPhone()));
        }
        else {
            i.setData(Uri.parse("skype:+1 " + person.getPhone()));
        }
        try {
            startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            i.setData(Uri.parse("tel:" + person.getPhone()));
            startActivity(i);
        }
    }


    public void sendEmail(View v) {
        // Each action is tried in this order on the same mailto: Intent. The first one that some
        // app accepts ends the loop, and a toast reports when none did.
        List<String> actions = Lists.newArrayList(
                Intent.ACTION_SENDTO,
                Intent.ACTION_SEND,
                Intent.ACTION_SEND_MULTIPLE,
                Intent.ACTION_VIEW
        );
        Intent i = new Intent("", Uri.parse("mailto:" + person.getEmail()));
        boolean activityLaunched = false;
        for(String action: actions) {
            try {
                i.setAction(action);
                startActivity(i);
                activityLaunched = true;
                break;
            } catch (ActivityNotFoundException e) {
                Log.e(getPackageName(), "Unable to handle <" + action + ">. Trying next action...");
            }
        }

        if(!activityLaunched) {
            Toast.makeText(this, "Email has not been setup on this device.", Toast.LENGTH_SHORT).show();
        }
    }

    public void viewImage(View v) {
        if(PLUtil.validateString(person.getImage())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens the cached copy of the profile photo in an image viewer; the file may not
            // exist yet if its download has not finished.
            i.setDataAndType(Uri.fromFile(PLUtil.getCachedFile(person.getImage())), "image/*");
            startActivity(i);
        }
    }

    protected void showInfo() {
        TextView name = (TextView) findViewById(R.id.staff_name);
        name.setText(person.getFullName(false));

        if(PLUtil.validateString(person.getTitle())){
            TextView title = (TextView) findViewById(R.id.staff_title);
            title.setText(person.getTitle());
            // onCreate hides the view when the Intent carried no title.
            title.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.staff_title).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(person.getEmail())) {
            TextView email = (TextView) findViewById(R.id.email);
            email.setText(person.getEmail());
        }
        if (PLUtil.validateString(person.getPhone())) {
            TextView phone = (TextView) findViewById(R.id.phone);
            phone.setText(person.getPhone());
        }
        if (PLUtil.validateString(person.getBio())) {
            ((TextView) findViewById(R.id.bio_content)).setText(person.getBio());
            findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
            findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
        }

        if (PLUtil.validateString(person.getImage())) {
            File f = PLUtil.getCachedFile(person.getImage());
            if (f.exists()) {
                ((ImageView) findViewById(R.id.staff_image)).setImageURI(Uri.fromFile(f));
            }
        }

        // sections holds a JSON array of objects, and each object's "name" becomes one row.
        // Dividers go only between rows, so three sections give row, divider, row, divider, row.
        if(PLUtil.validateString(person.getSections())){
            JSONArray sections = Api.MakeJSONArray(person.getSections());
            ViewGroup container = (ViewGroup) findViewById(R.id.classes);
            for(int i = 0; i < sections.length(); i++){
                TextView section = (TextView) PLUtil.inflate(R.layout.simple_list_row, container);
                section.setText(sections.optJSONObject(i).optString("name"));
                container.addView(section);
                if(i < sections.length()-1){
                    container.addView(PLUtil.inflate(R.layout.list_divider_manual, container));
                }
            }
            container.setVisibility(View.VISIBLE);
            findViewById(R.id.classes_header).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at the end of onCreate with the "id" extra, or with 0 when that extra is missing.
     */
    protected abstract void loadPerson(int id);

    /**
     * Works like the adapter's thumbnail loader: up to 2 download attempts, a PNG written to
     * storage, then staff_image pointed at the file on the UI thread. A failed download or write
     * leaves the image unchanged.
     */
    protected class ProfileImageLoader implements Runnable {
        private String path;
        private File storage;
        private static final int MAX_RETRIES = 2;

        public ProfileImageLoader(String path, File storage){
            this.path = path;
            this.storage = storage;
        }

        @Override
        public void run(){
            Bitmap bmp = null;
            for(int i = 0; i < MAX_RETRIES; i++){
                bmp = Api.GetImage(path);
                if(bmp != null)
                    break;
            }
            if(bmp != null){
                try (FileOutputStream out = new FileOutputStream(storage)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.staff_image)).setImageURI(Uri.fromFile(storage));
                        }
                    });
                }
                catch (IOException e) {
                    PLLog.printStackTrace(e);
                }
            }
        }
    }
}
