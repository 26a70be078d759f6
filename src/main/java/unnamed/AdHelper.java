/*
 * Puts Google Mobile Ads views into a caller's container and manages their lifecycle. Each load
 * method clears the container and adds a single new ad view, so that view becomes child 0;
 * pauseAd, resumeAd and destroyAd later act only on that first child. Every request comes from
 * buildAdRequest, so all ads share one request setup. An interstitial gets a listener that
 * requests the next ad as soon as the current one closes. Exceptions during view work are caught
 * and dropped, so a failed call gives no sign to the caller.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public final class AdHelper {

    /**
     * All three sizes span the full width, with heights of 80, 132 and 250 dp.
     */
    public static final AdSize bannerSmall = new AdSize(AdSize.FULL_WIDTH, 80);
    public static final AdSize bannerMedium = new AdSize(AdSize.FULL_WIDTH, 132);
    public static final AdSize bannerLarge = new AdSize(AdSize.FULL_WIDTH, 250);


    /**
     * Builds a default request with no extras added; every load path here goes through this
     * method.
     */
    public static AdRequest buildAdRequest() {

        AdRequest.Builder builder = new AdRequest.Builder();

        return builder.build();
    }


    public static void pauseAd(ViewGroup container) {

        try {

            // A null or empty container makes this a no-op.
            if (container == null || container.getChildCount() <= 0) return;

            // Only the first child is checked; the load methods clear the container before adding,
            // which keeps the ad view at index 0.
            View child = container.getChildAt(0);
            // A first child of any other type is left untouched.
            if (child instanceof AdView) {

                ((AdView) child).pause();

            } else if (child instanceof NativeExpressAdView) {

                ((NativeExpressAdView) child).pause();
            }

        } catch (Exception ignored) {}
    }


    public static void resumeAd(ViewGroup container) {

        try {

            if (container == null || container.getChildCount() <= 0) return;

            View child = container.getChildAt(0);
            if (child instanceof AdView) {

                ((AdView) child).resume();

            } else if (child instanceof NativeExpressAdView) {

                ((NativeExpressAdView) child).resume();
            }

        } catch (Exception ignored) {}
    }


    public static void destroyAd(ViewGroup container) {

        try {

            if (container == null || container.getChildCount() <= 0) return;

            View child = container.getChildAt(0);
            if (child instanceof AdView) {

                ((AdView) child).destroy();

            } else if (child instanceof NativeExpressAdView) {

                ((NativeExpressAdView) child).destroy();
            }

        } catch (Exception ignored) {}
    }


    /**
     * When isLarge is true, a native express view is loaded at bannerSmall (full width, 80 dp);
     * otherwise a smart banner is loaded.
     */
    public static void loadBanner(Activity activity, ViewGroup container, boolean isLarge) {

        if (isLarge) {

            loadNativeExpressAd(activity, container, "YOUR_NATIVE_AD_UNIT_ID", bannerSmall);

        } else {

            loadSmartBannerAd(activity, container, "YOUR_BANNER_AD_UNIT_ID");
        }
    }


    public static void loadNativeAd(Activity activity, ViewGroup container, String adUnitId) {

        loadNativeExpressAd(activity, container, adUnitId, bannerMedium);
    }


    private static void loadNativeExpressAd(Activity activity, ViewGroup container, String adUnitId, AdSize adSize) {

        // Without both an activity and a container, no view is created.
        if (activity == null || container==null) return;

        try {

            NativeExpressAdView adView = new NativeExpressAdView(activity);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(adSize);

            // Clearing the container first puts the new ad at index 0, where pauseAd, resumeAd and
            // destroyAd look for it.
            container.removeAllViews();
            container.addView(adView);

            AdRequest adRequest = buildAdRequest();

            // The request starts only after the view has been attached to the container.
            adView.loadAd(adRequest);


        } catch (Exception ignored) {}
    }



    private static void loadSmartBannerAd(Activity activity, ViewGroup container, String adUnitId) {

        if (activity == null || container==null) return;

        try {

            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);

            container.removeAllViews();
            container.addView(adView);

            AdRequest adRequest = buildAdRequest();

            adView.loadAd(adRequest);

        } catch (Exception ignored) {}
    }


    /**
     * Each call sets the unit id and replaces any listener set by an earlier call on the same
     * interstitial.
     */
    public static void loadInterstitial(Activity activity, final InterstitialAd interstitialAd) {

        if (activity == null || interstitialAd == null) return;

        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // reload a fresh interstitial once the current one is closed
        interstitialAd.setAdListener(new AdListener() {
            // Loading again on close means a new ad is already being fetched before the next show.
            @Override
            public final void onAdClosed () {
                super.onAdClosed();
                if (interstitialAd != null) {
                    interstitialAd.loadAd(buildAdRequest());
                }
            }
        });

        // Create ad request.
        AdRequest adRequest = buildAdRequest();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }
}
