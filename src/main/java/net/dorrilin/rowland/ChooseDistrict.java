/*
 * Supplies app-specific choices to the shared district picker. Login is required unless public
 * info is enabled, and the login or home screen is reached by starting the Login or HomeScreen
 * activity.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected Boolean organizationRequiresLogin() {
        return !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToLogin() {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomescreen() {
        startActivity(new Intent(this, HomeScreen.class));
    }
}
