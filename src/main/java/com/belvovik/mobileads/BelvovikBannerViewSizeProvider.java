/*
 * Works out banner layout size and a short device descriptor from the screen size class and
 * display density. Large or bigger screens count as tablets at 90 dp tall and others as phones at
 * 50 dp; the height is converted to pixels for a full-width FrameLayout.
 */
package com.belvovik.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

class BelvovikBannerViewSizeProvider{
    public FrameLayout.LayoutParams getBannerSize(Context context){

        int dp = bannerHeight.phone.getHeight();
        bannerHeight bheight = deviceType(context);

        if(bheight != null) {
            dp = bheight.getHeight();
        }

        float density = getDensity(context);

        // The conversion truncates, so 50 dp at density 1.5 gives 75 px and 90 dp at 2.0 gives 180
        // px.
        int pixels = (int) (dp * density);
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, pixels);
    }

    protected bannerHeight deviceType(Context context){

        int screenLayout = context.getResources().getConfiguration().screenLayout;

        // Masking keeps only the size class, so XLARGE also counts as a tablet.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            return bannerHeight.tablet;
        }
        return bannerHeight.phone;
    }

    public float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Needs an Activity context because of the cast below; a square display reports l.
     */
    String getDeviceOrientation(Context context){

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels > dm.widthPixels ? "p" : "l";
    }
    String getDeviceIdentifier(Context context) {

        float density = getDensity(context);

        String identifier = "p";

        bannerHeight bannerHeight = deviceType(context);

        if (bannerHeight != null) {


            switch (bannerHeight) {
                case phone:
                    identifier = "p";
                    break;
                case tablet:
                    identifier = "t";
                    break;
                default:
                    break;
            }
        }

        // A tablet at density 2.0 yields thd, and a phone at 1.5 yields psd.
        identifier = density >= 2 ? identifier + "hd" : identifier + "sd";

        return identifier;
    }

    /**
     * Heights are in dp.
     */
    enum bannerHeight {
        phone(50),
        tablet(90);

        public int height;

        bannerHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
