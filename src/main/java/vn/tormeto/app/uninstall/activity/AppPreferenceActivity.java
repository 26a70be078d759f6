/*
 * Hosts the settings screen: a toolbar with an up arrow, a SettingsFragment placed in the frame
 * layout, and an ad area whose ad is loaded in onCreate and then resumed, paused and destroyed
 * along with the activity's lifecycle.
 */
package vn.tormeto.app.uninstall.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AdHelper;
import unnamed.DeviceUtils;
import unnamed.SettingsFragment;

import vn.tormeto.app.uninstall.R;

public class AppPreferenceActivity extends AppCompatActivity {

    private ViewGroup adsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.text_drawer_settings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping the toolbar's navigation icon closes this screen, the same as the home item in
        // onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, new SettingsFragment()).commit();
        adsLayout = (ViewGroup) findViewById(R.id.layout_ads);
        // Tablets get a native ad; other devices get a banner, with the boolean telling AdHelper
        // whether the screen counts as small.
        final boolean isTablet = DeviceUtils.isTablet(this);
        final boolean isSmallScreen = DeviceUtils.isSmallBannerScreen(this);
        if (isTablet) {
            AdHelper.loadNativeAd(this, adsLayout, "ca-app-pub-0000000000000000/0000000000");
        } else {
            if (isSmallScreen) {
                AdHelper.loadBanner(this, adsLayout, true);
            } else {
                AdHelper.loadBanner(this, adsLayout, false);
            }
        }
    }

    @Override
    protected void onResume() {
        // Each lifecycle call hands the same adsLayout to AdHelper so the ad follows the activity,
        // and onDestroy releases it.
        AdHelper.resumeAd(adsLayout);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AdHelper.pauseAd(adsLayout);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AdHelper.destroyAd(adsLayout);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home item also just closes the screen and reports the item as
            // handled.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
