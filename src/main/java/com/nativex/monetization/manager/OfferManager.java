/*
 * Keeps one shared offer list, stored in ManagementService and reached through getInstance, that
 * rejects a second offer with the same id and remembers which offer is selected. downloadOffers
 * sets a downloading flag and a single result listener before it asks ServerRequestManager for
 * qualified offers. Either completion callback clears the flag and reports true or false to
 * whichever listener is set at that moment. getInstalledApps asks PackageManager about each given
 * package name inside an AsyncRunnable and passes the installed ones to an OnAppsObtained
 * callback.
 */
package com.nativex.monetization.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.business.VirtualCurrency;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.enums.SortOrder;
import com.nativex.monetization.listeners.ProcessCompleteListener;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.util.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

//Handles downloading offers from the server and holding a list in memory 
public class OfferManager extends ItemManager<OfferBasic> {
    public static final String SELECTED_OFFER_INDEX = "SELECTED_OFFER_INDEX";
    private OfferBasic selectedOffer;
    /**
     * Set to true when a download starts and back to false by either completion callback; read
     * through the static isDownloading().
     */
    private boolean isDownloading = false;
    /**
     * Only one listener slot. The callbacks read it when the download finishes, so a listener set
     * through setOnDownloadOffersListener during a download replaces the one given to
     * downloadOffers.
     */
    private ResponseListener onOffersDownloaded = null;

    /**
     * Private, so instances come only from getInstance, which registers each new one with
     * ManagementService.
     */
    private OfferManager() {
    }

    /**
     * Check which of the given package names are installed.
     *
     * @param appsToCheck Package names to look up.
     * @return - The <code>ArrayList</code> of input package names, each of which is known to be installed on the device.
     */
    private static List<String> checkInstalledApps(List<String> appsToCheck) {
        ArrayList<String> installed = new ArrayList<String>();

        // A null shared context makes the next line throw; getInstalledApps catches that and
        // passes null to its listener.
        Context context = MonetizationSharedDataManager.getContext();
        PackageManager pm = context.getPackageManager();
        // A name passed twice is checked twice and listed twice. Example: for ["a", "b"] with only
        // "a" installed, the result is ["a"].
        for (String app : appsToCheck) {
            try {
                // getApplicationInfo throws when the package is absent, so reaching the add means
                // it was found; any exception just leaves that name out.
                pm.getApplicationInfo(app, 0);
                installed.add(app);
            } catch (Exception e) {
            }
        }
        return installed;
    }

    public static void downloadOffers(Context context, final ResponseListener onOffersDownloaded, final SortOrder sortOrder) {
        final OfferManager om = getInstance();
        OfferDownloadParams downloadParams = om.getDownloadParams(sortOrder);
        // The flag and listener are set before the request is sent, so a callback that arrives
        // right away still finds them.
        om.isDownloading = true;
        om.onOffersDownloaded = onOffersDownloaded;

        ProcessCompleteListener listener = new ProcessCompleteListener() {
            @Override
            public void onFailure() {
                // Looks up the instance through getInstance when the download completes, rather
                // than using the captured om.
                OfferManager.getInstance().isDownloading = false;
                ResponseListener responseCallback = OfferManager.getInstance().onOffersDownloaded;
                if (responseCallback != null) {
                    responseCallback.onComplete(false);
                }
            }

            @Override
            public void onSuccess() {
                OfferManager.getInstance().isDownloading = false;
                ResponseListener responseCallback = OfferManager.getInstance().onOffersDownloaded;
                if (responseCallback != null) {
                    responseCallback.onComplete(true);
                }
            }
        };
        ServerRequestManager.getInstance().getQualifiedOffers(context, downloadParams, listener);
    }

    /**
     * Asynchronously gets the given packages that are installed on the device. If the check throws, the output will be null.
     *
     * @param appsToCheck - Package names to look up.
     * @param listener    - An <code>OnAppsObtained</code> handler which will be called with the resulting installed apps <code>ArrayList</code>, which may be null if an error occured.
     */
    protected static void getInstalledApps(final List<String> appsToCheck, final OnAppsObtained listener) {
        new AsyncRunnable() {
            @Override
            public void task() {
                try {
                    List<String> installed = checkInstalledApps(appsToCheck);
                    if (listener != null) {
                        listener.installedApps(installed);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.installedApps(null);
                    }
                }
            }
        }.start();
    }

    /**
     * Synchronized, so two callers racing on a missing instance cannot each create and register
     * their own.
     */
    public static synchronized OfferManager getInstance() {
        OfferManager ret = ManagementService.getInstance().getOfferManager();
        if (ret == null) {
            ret = new OfferManager();
            ManagementService.getInstance().setOfferManager(ret);
        }
        return ret;
    }

    public static boolean isDownloading() {
        return getInstance().isDownloading;
    }

    public static void setOnDownloadOffersListener(final ResponseListener onOffersDownloaded) {
        getInstance().onOffersDownloaded = onOffersDownloaded;
    }

    @Override
    public void add(OfferBasic offer) {
        // Deduplication goes by getId() equality, not object identity, so a refreshed copy of an
        // offer already in the list is dropped.
        if (!contains(offer)) {
            super.add(offer);
        }
    }

    /**
     * Linear scan over the items, so filling the list one add at a time costs quadratic time.
     */
    public boolean contains(OfferBasic offer) {
        for (OfferBasic currentOffer : getItems()) {
            if (currentOffer.getId().equals(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    public OfferDownloadParams getDownloadParams(SortOrder sortOrder) {
        return new OfferDownloadParams(super.getDownloadParams(), sortOrder);
    }

    public String getIconUrl(int index) {
        return getItems().get(index).getSmallIconUrl();
    }

    /**
     * The currency count comes from the first offer's publisher currencies only; an empty list
     * gives 0 instead of throwing.
     */
    public int getNumberOfCurrencies() {
        if (getItems().isEmpty()) {
            return 0;
        }

        return getItems().get(0).getPublisherCurrencies().size();
    }

    /**
     * Needs at least one offer; with an empty list, get(0) throws IndexOutOfBoundsException, so
     * hasCurrencies is the check to make first.
     */
    public List<VirtualCurrency> getOfferCurrencies() {
        return getItems().get(0).getPublisherCurrencies();
    }

    public OfferBasic getSelectedOffer() {
        return selectedOffer;
    }

    public boolean hasCurrencies() {
        if (getItems().isEmpty()) {
            return false;
        }

        return getNumberOfCurrencies() > 0;
    }

    /**
     * The selection is kept apart from the item list; adding or downloading offers does not change
     * it.
     */
    public void setSelectedOffer(OfferBasic selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    /**
     * Receives null instead of a list when checking the packages threw.
     */
    protected interface OnAppsObtained {
        void installedApps(List<String> packages);
    }
}
