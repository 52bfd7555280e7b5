/*
 * Keeps one Banner view inside one parent ViewGroup through a lazily created singleton, with
 * static methods to create, configure and release it. createBanner must run first: each setter
 * calls checkInstance, which creates an empty manager if none exists, and then does nothing while
 * no banner exists. Calling createBanner again replaces the old banner. release removes the banner
 * from its parent, releases it and drops the singleton, so the next call starts fresh.
 */
package com.nativex.monetization.manager;

import android.view.View;
import android.view.ViewGroup;

import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.custom.views.Banner;

public class BannerManager {

    private static BannerManager instance;

    private ViewGroup parent;
    private Banner banner;

    private BannerManager() {
        // The constructor registers itself as the singleton; checkInstance relies on this instead
        // of assigning the result of new.
        instance = this;
    }

    private void _release() {
        if (banner != null) {
            if (parent != null) {
                parent.removeView(banner);
                parent = null;
            }

            banner.release();
            banner = null;
        }

        // The singleton is cleared even when no banner existed.
        instance = null;
    }

    private static void checkInstance() {
        if (instance == null) {
            new BannerManager();
        }
    }

    public static Banner createBanner(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        // An index of -1 fails the range check in createBannerInstance, so the banner is appended
        // at the end.
        return createBanner(parent, layoutParams, -1);
    }

    public static Banner createBanner(ViewGroup parent, ViewGroup.LayoutParams layoutParams, int index) {
        checkInstance();

        instance.createBannerInstance(parent, layoutParams, index);

        return instance.banner;
    }

    private void createBannerInstance(ViewGroup parent, ViewGroup.LayoutParams layoutParams, int index) {
        // A second createBanner replaces the earlier banner, in its parent too.
        if (this.banner != null) {
            if (this.parent != null) {
                this.parent.removeView(this.banner);
            }
            this.banner.release();
        }

        this.parent = parent;

        this.banner = new Banner(parent.getContext());
        // The new banner starts hidden until setBannerVisibility shows it.
        this.banner.setVisibility(View.GONE);

        if (layoutParams != null) {
            this.banner.setLayoutParams(layoutParams);
        }

        // An index outside 0 to childCount-1 falls back to appending; for example, index 5 with 3
        // children adds the banner at the end.
        if (index >= 0 && index < parent.getChildCount()) {
            parent.addView(this.banner, index);
        } else {
            parent.addView(this.banner);
        }
    }

    public static void release() {
        if (instance != null) {
            instance._release();
        }
    }

    public static void setBannerLayoutParams(ViewGroup.LayoutParams layoutParams) {
        checkInstance();

        // Null layout params, or a missing banner, are ignored by setLayoutParams.
        instance.setLayoutParams(layoutParams);
    }

    public static void setBannerOffer(OfferBasic offer) {
        checkInstance();

        if (instance.banner != null) {
            instance.banner.setOffer(offer);
        }
    }

    public static void setBannerOnClickListener(View.OnClickListener onClickListener) {
        checkInstance();

        if (instance.banner != null) {
            instance.banner.setOnClickListener(onClickListener);
        }
    }

    public static void setBannerVisibility(int visibility) {
        checkInstance();

        if (instance.banner != null) {
            instance.banner.setVisibility(visibility);
        }
    }

    private void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        if (layoutParams != null && banner != null) {
            banner.setLayoutParams(layoutParams);
        }
    }
}
