package vn.tormeto.app.uninstall.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.TextView;

import java.util.Random;

import vn.tormeto.app.uninstall.R;

public class Splash2Activity extends AppCompatActivity {

	// Holds the delayed start of MainActivity, so that leaving the splash early cancels it.
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, so it precedes super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash2);
		
		((TextView) findViewById(R.id.title)).setText(getString(R.string.app_name)
				+ getAppVersion(this, " 1.0.0"));

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Splash2Activity.this, MainActivity.class);
				// nextInt(15) yields 0–14, so the "ads" extra is true for 2 of 15 values, about
				// 13%.
				int randomNumber = new Random().nextInt(15);
				intent.putExtra("ads", randomNumber == 5 || randomNumber == 9);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Returns defaultVersion when the package is not found or yields no info. Both forms carry a
	 * leading space because the result is appended straight to the app name.
	 */
	private static String getAppVersion(Context context, String defaultVersion) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (info != null) {
				return " " + info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return defaultVersion;
	}
}
