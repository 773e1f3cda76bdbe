/*
 * Checks a billing purchase and time values against limits read from Firebase Remote Config
 * through RemouteHelper, and logs outcomes as Firebase Analytics events. checkOld accepts a
 * purchase only when its token length appears in a remote comma-separated list. The year and date
 * checks compare their inputs with remote minimum and maximum values.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class Proverka {

    private FirebaseAnalytics mFirebaseAnalytics;
    Activity activity;
    private RemouteHelper mRemouteHelper;

    private static final String ALLOW = "allow";
    private static final String DISABLE = "disable";
    private static final String PREFIX = "s";
    private static final String TOKEN_LENGHT = "token_lenght_";
    private static final String NEW_PURCHASE = "new_purchase";
    private static final String OLD_PURCHASE = "old_purchase";
    private static final String SHORT_TOKEN = "short";
    private static final String WRONG_TOKEN = "token_wrong";




    /**
     * Logs an event with an empty parameter bundle; the event name itself carries the data.
     */
    private void sendToFirebase(String name) {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(name, params);
    }

    public Proverka(Activity activity) {
        this.activity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
        mRemouteHelper = new RemouteHelper(this.activity);
    }

    public boolean checkOld(Purchase purchase) {

        Logger.log(" Запуск проверки2");
        char[] token = purchase.getPurchaseToken().toCharArray();
        // The length becomes part of the event name, so a 20-character token logs token_lenght_20.
        sendToFirebase(TOKEN_LENGHT + token.length);

        Logger.log(getAllowedLenght().toString());
        // The remote list is read and parsed again for this loop, separately from the log call
        // above; the first matching length returns true.
        for (Integer r : getAllowedLenght()) {
            if (purchase.getPurchaseToken().length() == r) {
                Logger.log("ok_token");
                return true;
            }
        }

        sendToFirebase(WRONG_TOKEN);
        return false;
    }

    // Comma-separated list of allowed token lengths from remote config
    private ArrayList<Integer> getAllowedLenght() {
        // Each comma-separated entry must be a plain integer with no spaces, or Integer.parseInt
        // throws NumberFormatException; for example "10,20" yields [10, 20].
        ArrayList<Integer> allowedToken = new ArrayList<>();

        String allowedTokenString = mRemouteHelper.getString(RemouteHelper.ALLOWED_TOKEN);
        String[] allowedArrayTokeString = allowedTokenString.split(",");
        for (String s : allowedArrayTokeString) {
            allowedToken.add(Integer.parseInt(s));
        }

        return allowedToken;
    }

    public boolean isAllowYear(int totalYears) {
        long minYears = mRemouteHelper.getLong(RemouteHelper.MIN_YEAR);
        long maxYears = mRemouteHelper.getLong(RemouteHelper.MAX_YEAR);
        boolean isAllowShort = mRemouteHelper.getBoolean(RemouteHelper.DISABLE_SHORT_TOKENS);

        // True when totalYears lies outside [MIN_YEAR, MAX_YEAR] or when DISABLE_SHORT_TOKENS is
        // false; with 2 and 5 and the flag true, 3 gives false and 6 gives true.
        return totalYears < minYears || totalYears > maxYears || !isAllowShort;
    }

    public boolean isAllowDate(Long timeInMilis) {
        long base = mRemouteHelper.getLong(RemouteHelper.MIN_DATE);
        // A negative MIN_DATE lets every time pass, and otherwise only times strictly before it
        // pass; timeInMilis is unboxed, so null throws NullPointerException.
        return base < 0 || timeInMilis < base;
    }

}
