/*
 * Edits one phone, email or postal ContactInfo and hands it back to the caller as the "address"
 * result extra. onCreate takes an existing address from the intent, locking its type, or else
 * starts a new one. The changeType dialog sets the type, and updateUI then adjusts the value
 * field's hint and input type and which extra rows show. Save writes the typed value into the
 * address and returns it with RESULT_OK; Cancel returns RESULT_CANCELED with no data.
 */
package net.dorrilin.rowland;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.ContactInfo;
import net.dorrilin.common.widget.PLSettingRow;

import org.holoeverywhere.widget.EditText;

public class EditDeliveryAddress extends PLActivity {
    private PLSettingRow type;
    private PLSettingRow location;
    private EditText value;
    private ContactInfo address;
    private View extraFields;
    /**
     * Both arrays are read when the activity is constructed; types must follow the same order as
     * the dialog items, since both come from R.array.addressTypes.
     */
    private String[] types = PLApplication.getContext().getResources().getStringArray(R.array.addressTypes);
    private String[] locations = PLApplication.getContext().getResources().getStringArray(R.array.addressLocations);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        address = (ContactInfo) getIntent().getSerializableExtra("address");

        setContentView(R.layout.delivery_address);

        type = (PLSettingRow) findViewById(R.id.addressType);
        location = (PLSettingRow) findViewById(R.id.addressLocation);
        value = (EditText) findViewById(R.id.addressValue);
        extraFields = findViewById(R.id.extraAddressFields);

        if (address != null) {
            type.setValue(address.getType().toString());
            // An existing address keeps its type; only its value can be edited.
            type.setEnabled(false);
            // For a new address the value field appears only after a type is confirmed in
            // changeType.
            value.setVisibility(View.VISIBLE);
            value.setText(address.getValue());

            updateUI();
        } else {
            address = new ContactInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both items always show as action buttons, and their ids are handled in
        // onOptionsItemSelected.
        menu.add(0, R.id.menu_cancel, 0, "Cancel").setIcon(R.drawable.ic_menu_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.menu_save, 0, "Save").setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_save:
                Intent i = new Intent();
                // Returns the same object that the dialogs edited in place, with the typed value.
                address.setValue(value.getText().toString());
                i.putExtra("address", address);
                setResult(Activity.RESULT_OK, i);
                finish();
                break;
            case R.id.menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void changeType(View view) {
        final ContactInfo.Type oldType = address.getType();
        // The tapped type waits here until OK sets it, so Cancel leaves the address as it was.
        final ContactInfo.Type[] chosenType = { oldType };
        // Preselects the current type in the dialog's list.
        int currentlySelected = ContactInfo.Type.indexOf(address.getType());

        PLUtil.getAlertDialogBuilder(this)
                .setTitle("Address Type")
                .setSingleChoiceItems(R.array.addressTypes, currentlySelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is upper-cased to match a Type constant, so a label
                        // "Phone" becomes PHONE; a label with no matching constant makes valueOf
                        // throw IllegalArgumentException.
                        String name = types[which].toString().toUpperCase();
                        chosenType[0] = ContactInfo.Type.valueOf(name);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        address.setType(chosenType[0]);
                        value.setVisibility(View.VISIBLE);
                        // If we are changing our type, reset the value
                        if (oldType != address.getType()) {
                            value.setText("");
                        }
                        updateUI();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void changeLocation(View view) {
        // indexOf gives -1 when the location isn't in the array, and then no item is checked.
        int currentIndex = Lists.newArrayList(locations).indexOf(address.getLocation());

        PLUtil.getAlertDialogBuilder(this)
                .setSingleChoiceItems(R.array.addressLocations, currentIndex, null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Called only after a type is set, from onCreate for an existing address or from the type
     * dialog's OK button.
     */
    private void updateUI() {
        switch (address.getType()) {
            case PHONE:
                value.setHint(R.string.phone_hint);
                // Phone numbers get a phone keypad and also show the location row.
                value.setInputType(InputType.TYPE_CLASS_PHONE);
                location.setVisibility(View.VISIBLE);
                extraFields.setVisibility(View.GONE);
                break;
            case EMAIL:
                value.setHint("jane.roe@mail.example");
                value.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                location.setVisibility(View.GONE);
                extraFields.setVisibility(View.GONE);
                break;
            case ADDRESS:
                value.setHint("Address Line 1");
                value.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                location.setVisibility(View.GONE);
                // Postal addresses reveal the extra fields for the remaining address lines.
                extraFields.setVisibility(View.VISIBLE);

                break;
        }
    }
}
