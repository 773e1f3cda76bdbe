/*
 * Checks a billing Purchase by comparing its purchase token's length with a comma-separated list
 * of lengths read from the remote config key "allowed_tokens". Every check logs an analytics event
 * named after the token length, and a rejection also logs "token_wrong". The constructor creates
 * the analytics instance and a RemoteConfigHelper, which starts a config fetch.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class PurchaseTokenValidator {
    Activity activity;
    private FirebaseAnalytics analytics;
    private RemoteConfigHelper remoteConfig;

    public PurchaseTokenValidator(Activity activity) {
        this.activity = activity;
        analytics = FirebaseAnalytics.getInstance(activity);
        remoteConfig = new RemoteConfigHelper(this.activity);
    }

    /**
     * The list is rebuilt from the current config on every call, so a newly activated value
     * applies to the next check. For example, ",120,,150" gives [120, 150] because empty pieces
     * are skipped. A non-numeric piece makes parseInt throw, and an empty list rejects every
     * token.
     */
    private ArrayList<Integer> getAllowedTokenLengths() {
        ArrayList<Integer> allowedLengths = new ArrayList<>();
        String allowedTokenLengths = remoteConfig.getString("allowed_tokens");
        String[] allLengths = allowedTokenLengths.split(",");
        for (String length : allLengths) {
            if (!length.isEmpty())
                allowedLengths.add(Integer.parseInt(length));
        }
        return allowedLengths;
    }

    private void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        analytics.logEvent(eventName, bundle);
    }

    public boolean isTokenAllowed(Purchase purchase) {
        logEvent("token_lenght_" + purchase.getPurchaseToken().toCharArray().length);
        for (Integer len : getAllowedTokenLengths()) {
            if (purchase.getPurchaseToken().length() == (int) len) {
                return true;
            }
        }
        logEvent("token_wrong");
        return false;
    }
}
