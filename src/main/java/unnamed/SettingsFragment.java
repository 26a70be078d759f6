/*
 * Runs setupPreferences in onCreate, then looks up preferences by key and attaches a click handler
 * to each one found. The handlers open a documentation page, compose a feedback email, show an
 * about dialog, clear stored app data, and show an HTML tip in a WebView dialog. Every handler
 * returns false, so the click is not marked as handled.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Date;

import vn.tormeto.app.uninstall.R;

public final class SettingsFragment extends BasePreferenceFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPreferences();

        // Each lookup is null-checked, so a key missing from the screen just gets no handler.
        Preference permPref = findPreferenceByKey("pref_permission_meaning");
        if (permPref != null) {
            permPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // An ACTION_VIEW intent with an https URI lets whichever app handles web links
                    // open the page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://developer.android.com/guide/topics/manifest/permission-element.html"));
                    startActivity(intent);
                    return false;
                }
            });
        }

        Preference feedBackPref = findPreferenceByKey("pref_feed_back");
        if (feedBackPref != null) {
            feedBackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The subject joins the app name, the version string from
                    // AppActions.getVersionName (given a default), the device model, the OS
                    // release and the current time as formatted by Date.toString.
                    String subject = getActivity().getString(R.string.app_name)
                            + AppActions.getVersionName(getActivity(), "1.0.0 (1)") + ": ["
                            + Build.MODEL + ", " + Build.VERSION.RELEASE + "] " + new Date();

                    // Tries three ways in order: a specific mail app's compose screen, then a
                    // generic send typed as a mail message, then a plain mailto. Each attempt
                    // falls through to the next when startActivity throws, and the toast appears
                    // only if all three fail.
                    Intent gmailIntent;
                    try {
                        gmailIntent = new Intent(Intent.ACTION_SENDTO);
                        // The explicit class name targets one mail app; if that app is missing,
                        // startActivity throws and the next attempt runs.
                        gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                        gmailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        startActivity(gmailIntent);
                    } catch (Exception e) {
                        try {
                            gmailIntent = new Intent(Intent.ACTION_SEND);
                            gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
                            gmailIntent.setData(Uri.parse("feedback@mail.example"));
                            gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // The message/rfc822 type limits the choice to apps that handle
                            // email-style messages.
                            gmailIntent.setType("message/rfc822");
                            startActivity(gmailIntent);
                        } catch (Exception e2) {
                            gmailIntent = new Intent(Intent.ACTION_SENDTO);
                            // This last attempt carries the subject in the mailto query instead of
                            // an extra.
                            gmailIntent.setData(Uri.parse("mailto:feedback@mail.example?subject=" + subject));
                            try {
                                startActivity(gmailIntent);
                            } catch (Exception e3) {
                                Toast.makeText(getActivity(), R.string.toast_error_email, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        final Preference appVersionPref = findPreferenceByKey("pref_app_version");
        if (appVersionPref != null) {
            appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(R.layout.layout_dialog_about);
                    // With a null listener, tapping OK still closes the dialog.
                    builder.setPositiveButton(R.string.dialog_button_ok, null);
                    builder.show();
                    return false;
                }
            });
        }

        Preference clearCachePref = findPreferenceByKey("pref_clear_cache");
        if (clearCachePref != null) {
            clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Resets the first-run flag, hides the ads button and deletes every saved row.
                    // The toast is shown whatever deleteAll returns.
                    PrefsHelper.setFirstApp(getActivity(), false);
                    PrefsHelper.hideAdsButton(getActivity());
                    AppDatabase.getInstance(getActivity()).deleteAll();
                    Toast.makeText(getActivity(), R.string.toast_clear_cache, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }

        Preference toolTipPref = findPreferenceByKey("pref_tool_tip");
        if (toolTipPref != null) {
            toolTipPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String convertHtml = getActivity().getString(R.string.dialog_message_tool_tip);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pref_tool_tip_title);
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.webview, null, false);
                    WebView webView = (WebView) dialogView.findViewById(R.id.web_view);
                    // Renders the string resource as UTF-8 HTML; no base URL or history URL is
                    // given.
                    webView.loadDataWithBaseURL(null, convertHtml, "text/html", "utf-8", null);
                    webView.getSettings().setDefaultTextEncodingName("utf-8");
                    builder.setView(dialogView);
                    builder.show();
                    return false;
                }
            });
        }
    }
}
