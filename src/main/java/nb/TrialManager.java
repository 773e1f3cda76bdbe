/*
 * Tracks a time-limited trial whose end is stored in preferences as epoch milliseconds under
 * endTrialTime. Construction sets the preference store, seeds a 24-hour trial on first run, and
 * then logs trial_active or trial_not_active to analytics. The store must therefore exist before
 * initTrial, and analytics before the log. The trial counts as active only while the default
 * locale's language is ru and the current time is at or before the end. showExtendTrialIfNeeded
 * opens the extend screen near that end.
 */
package nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.ui.ExtendTrialActivity;

public final class TrialManager {

   private final Context context;
   public FirebaseAnalytics analytics;
   public SettingsStore prefHelper;

   public TrialManager(Context ct) {
      Intrinsics.checkNotNullParameter(ct, "ct");
      this.context = ct;
      setPrefHelper(new SettingsStore(ct));
      initTrial();
      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ct);
      Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "getInstance(ct)");
      setAnalytics(firebaseAnalytics);
      if (isTrialActive()) {
         getAnalytics().logEvent("trial_active", new Bundle());
      } else {
         getAnalytics().logEvent("trial_not_active", new Bundle());
      }
   }

   /**
    * An end time of 0, the stored default, means no trial has been seeded yet; a first run at time
    * T stores T + 86400000.
    */
   private final void initTrial() {
      if (getEndTrialTime() == 0) {
         setEndTrialTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24L));
      }
   }

   /**
    * An unexpired trial is lengthened from its current end, and an expired one from now. Extending
    * by one hour, two hours after expiry, gives now + 1 hour rather than a time still in the past.
    */
   public final void extendTrial(long millis) {
      if (getEndTrialTime() > System.currentTimeMillis()) {
         setEndTrialTime(getEndTrialTime() + millis);
      } else {
         setEndTrialTime(System.currentTimeMillis() + millis);
      }
   }

   public final long getEndTrialTime() {
      Number number = getPrefHelper().getLong("endTrialTime", 0L);
      Intrinsics.checkNotNullExpressionValue(number, "mPrefHelper.getLong(Pref…_TRIAL_TIME_IN_MILLIS, 0)");
      return number.longValue();
   }

   public final FirebaseAnalytics getAnalytics() {
      FirebaseAnalytics firebaseAnalytics = this.analytics;
      if (firebaseAnalytics != null) {
         return firebaseAnalytics;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
      return null;
   }

   public final SettingsStore getPrefHelper() {
      SettingsStore settingsStore = this.prefHelper;
      if (settingsStore != null) {
         return settingsStore;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mPrefHelper");
      return null;
   }

   public final boolean isRussianLocale() {
      return Intrinsics.areEqual(Locale.getDefault().getLanguage(), "ru");
   }

   public final boolean isTrialActive() {
      if (!isRussianLocale()) {
         return false;
      }
      return System.currentTimeMillis() <= getEndTrialTime();
   }

   public final void showExtendTrialIfNeeded() {
      boolean showEnabled = getPrefHelper().getBoolean("show_extend_trial_activity", true);
      // This is also true once the trial has expired, since the difference is then negative.
      boolean endsSoon = getEndTrialTime() - System.currentTimeMillis() < TimeUnit.HOURS.toMillis(3L);
      // Any purchase state other than 1 counts as not licensed.
      boolean notLicensed = new Files(context).getPurchaseState() != 1;
      if (!showEnabled) {
         // Logged on every call while the setting is off, regardless of the other conditions.
         getAnalytics().logEvent("trial_launch_activity_disabled", new Bundle());
      }
      if (showEnabled && endsSoon && isRussianLocale() && notLicensed) {
         context.startActivity(new Intent(context, ExtendTrialActivity.class));
      }
   }

   public final void setEndTrialTime(long millis) {
      getPrefHelper().putLong("endTrialTime", millis);
   }

   public final void setAnalytics(FirebaseAnalytics firebaseAnalytics) {
      Intrinsics.checkNotNullParameter(firebaseAnalytics, "<set-?>");
      this.analytics = firebaseAnalytics;
   }

   public final void setPrefHelper(SettingsStore settingsStore) {
      Intrinsics.checkNotNullParameter(settingsStore, "<set-?>");
      this.prefHelper = settingsStore;
   }
}
