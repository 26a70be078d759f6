/*
 * Runs a three-slide intro, or sends the user to Splash2Activity when PrefsHelper's first-app flag
 * is set. Ending the intro by skip, done or getStarted stores the launch time, then shows the
 * interstitial if it has loaded or starts MainActivity directly. Closing the interstitial also
 * starts MainActivity. startMainActivity sets the first-app flag, so later launches take the
 * redirect until checkFirstApp clears the flag after a day.
 */
package vn.tormeto.app.uninstall.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import unnamed.PrefsHelper;

import vn.tormeto.app.uninstall.R;

public class SplashActivity extends AppIntro {

	private InterstitialAd interstitialAd;

	public final boolean checkFirstApp() {
		long now = System.currentTimeMillis();
		long firstLaunch = PrefsHelper.getFirstLaunch(this);

		// Clears the flag once at least 24 h (86,400,000 ms) have passed since a recorded first
		// launch; for example, first launch at T and now at T plus 25 h. A non-positive stored
		// time never clears it.
		if (firstLaunch > 0 && (now - firstLaunch >= 24 * 60 * 60 * 1000L)) {
			PrefsHelper.setFirstApp(this, false);
		}

		PrefsHelper.hideAdsButton(this);

		/* check 1st app */
		if (PrefsHelper.isFirstApp(this)) {
			// Returns false after redirecting, so init adds no slides and loads no ad.
			PrefsHelper.setFirstApp(this, true);
			startActivity(new Intent(this, Splash2Activity.class));
			finish();
			return false;
		}
		return true;
	}

	@Override
	public final void init(Bundle savedInstanceState) {
		if (!checkFirstApp()) {
			return;
		}
		// Three colors, one per slide added below.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.parseColor("#222222"));
		colors.add(Color.parseColor("#00BCD4"));
		colors.add(Color.parseColor("#43A047"));

		addSlide(AppIntroFragment.newInstance(getText(R.string.text_app_intro_slide1_title),
				getText(R.string.text_app_intro_slide1_sumary),
				R.drawable.ic_slide_1, colors.get(0)));
		addSlide(AppIntroFragment.newInstance(getText(R.string.text_app_intro_slide2_title),
				getText(R.string.text_app_intro_slide2_sumary),
				R.drawable.ic_slide_2, colors.get(1)));
		addSlide(AppIntroFragment.newInstance(getText(R.string.text_app_intro_slide3_title),
				getText(R.string.text_app_intro_slide3_sumary),
				R.drawable.ic_slide_3, colors.get(2)));

		setColorTransitionsEnabled(true);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
		// After the interstitial closes, a new ad is requested and the main screen starts.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// reload interstitial ads
				interstitialAd.loadAd(new AdRequest.Builder().build());
				startMainActivity();
			}
		});
		// The first load starts during init, so a quick skip may find no ad loaded and go straight
		// to MainActivity.
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public final void onNextPressed() {
	}

	@Override
	public final void onSlideChanged() {
	}

	@Override
	public final void onSkipPressed() {
		finishIntro();
	}

	@Override
	public final void onDonePressed() {
		finishIntro();
	}

	public void getStarted(View v) {
		finishIntro();
	}

	private void finishIntro() {
		long now = System.currentTimeMillis();
		// commit writes synchronously before the next screen starts. Any preference failure is
		// ignored so the intro can still end.
		try {
			SharedPreferences settingsPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settingsPrefs.edit();
			editor.putLong("pref_first_launch", now);
			editor.commit();
		} catch (Exception e) {
		}

		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			startMainActivity();
		}
	}

	/**
	 * Sets the first-app flag true, as checkFirstApp() also does before redirecting. This path
	 * always passes ads=false.
	 */
	private void startMainActivity() {
		// Sets the first-app flag true, as checkFirstApp() also does before redirecting. This path
		// always passes ads=false.
		PrefsHelper.setFirstApp(this, true);
		Intent main = new Intent(this, MainActivity.class);
		main.putExtra("ads", false);
		startActivity(main);
		finish();
	}
}
