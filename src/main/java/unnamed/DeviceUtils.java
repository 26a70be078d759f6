/*
 * Classifies the screen from display metrics: isTablet uses the physical diagonal in inches, and
 * isSmallBannerScreen uses the screen height in dp.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DeviceUtils {


   public static boolean isTablet(Context context) {

       DisplayMetrics metrics = context.getResources().getDisplayMetrics();

       double screenDiagonal;

       // Pixels divided by dots per inch gives inches. For 1080x1920 at 480 dpi this is 2.25 by
       // 4.0, so the diagonal is about 4.59 inches and the screen is not a tablet.
       double x = (double) metrics.widthPixels / metrics.densityDpi;
       double y = (double) metrics.heightPixels / metrics.densityDpi;

       screenDiagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

       // tablet: diagonal >= 6.5"
       return screenDiagonal >= 6.5;
   }


    // true when the screen height in dp falls in the normal banner range (451..770 dp)
    public static boolean isSmallBannerScreen(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int adBanner = 32;

        if (metrics != null) {
            // The height is converted to dp and truncated. For example, 1920 px at density 3.0
            // gives 640 dp, which selects 50, so the method returns true.
            int deviceHeight = (int) (metrics.heightPixels / metrics.density);


            if (deviceHeight <= 450) {
               // smart banner
               adBanner = 32;
            } else if (deviceHeight <= 770) {
                // normal banner
                adBanner = 50;
            } else {
                // large banner
                adBanner = 90;
            }
        }


        return adBanner == 50;
    }
}
