/*
 * Screen that lets the user extend a trial by watching a rewarded ad. onCreate builds the helpers,
 * binds the views, requests an interstitial at once, and restores the "don't show again" checkbox
 * from the stored preference. finish writes that checkbox back, so the choice is saved whenever
 * the screen closes through finish. A completed rewarded ad sets the explanation flag and extends
 * the trial by one day. onResume rebuilds the message text from the trial end time each time the
 * screen comes to the foreground. Analytics events are logged at each step whenever analytics is
 * available.
 */
package ru.obmeto.mocklocations.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import nb.TrialManager;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.AdController;
import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.SettingsStore;

public final class ExtendTrialActivity extends AppCompatActivity {

    /**
     * Views and helpers are public with accessors and stay null until onCreate assigns them.
     */
    public TextView messageTextView;
    public Button showRewardedAdsButton;
    public Button cancelButton;
    public CheckBox dontShowCheckBox;
    public AdController adsHelper;
    /**
     * Every use below is null-checked, so the screen works even when no analytics instance was
     * obtained.
     */
    private FirebaseAnalytics analytics;
    public Files files;
    public SettingsStore prefHelper;
    public TrialManager trialMonitor;

    @Override
    public void finish() {
        // The preference stores the opposite of the checkbox: checked means do not show the screen
        // again.
        boolean showActivityAgain = !getDontShowCheckBox().isChecked();
        // Written before super.finish so the choice is saved no matter what triggered the close.
        getPrefHelper().putBoolean("show_extend_trial_activity", showActivityAgain);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extend_trial);

        this.analytics = FirebaseAnalytics.getInstance(this);

        files = new Files(this);
        prefHelper = new SettingsStore(this);
        adsHelper = new AdController(this, new LinearLayout(this));
        trialMonitor = new TrialManager(this);

        messageTextView = findViewById(R.id.extend_trial_message_text_view21);
        showRewardedAdsButton = findViewById(R.id.show_rewrded_adds_button);
        cancelButton = findViewById(R.id.cancel_trial_ads_button);
        dontShowCheckBox = findViewById(R.id.dont_show_trial_dialog_check_box);

        setTitle(getString(R.string.bay_full_version));

        // The interstitial is requested on creation, before the button listeners are attached.
        getAdsHelper().showInterstitial();

        showRewardedAdsButton.setOnClickListener(this::onShowAdsClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // The default of true leaves the checkbox unchecked the first time the screen is shown.
        getDontShowCheckBox().setChecked(!getPrefHelper().getBoolean("show_extend_trial_activity", true));

        if (analytics != null) analytics.logEvent("trial_launch_activity", new Bundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTrialMessage(messageTextView);
    }

    private void onShowAdsClicked(View view) {
        if (analytics != null) analytics.logEvent("trial_ads_button_clicked", new Bundle());

        // Takes three callbacks: reward earned, no ad available, and show failure. Each returns
        // Unit.INSTANCE because AdController expects Kotlin functions returning Unit.
        getAdsHelper().showRewardedAds(
                () -> {  // callback при получении награды
                    if (analytics != null)
                        analytics.logEvent("trial_ads_rewarded_showed_completely", new Bundle());
                    // The trial is extended only from the reward callback; the no-ad and error
                    // paths just show a toast.
                    extendTrial();
                    return Unit.INSTANCE;
                },
                () -> {  // callback если рекламы нет
                    showAdsUnavailable();
                    if (analytics != null)
                        analytics.logEvent("trial_ads_rewarded_not_have_ads", new Bundle());
                    return Unit.INSTANCE;
                },
                () -> {  // callback если по какой-то причине не получилось показать
                    showAdsUnavailable();
                    // Shows the toast before the null check, so the user is told even without
                    // analytics.
                    if (analytics == null)
                        return Unit.INSTANCE;
                    analytics.logEvent("trial_ads_rewarded_error", new Bundle());
                    return Unit.INSTANCE;
                });
    }

    private void onCancelClicked(View view) {
        if (analytics != null) analytics.logEvent("trial_cancel_button_clicked", new Bundle());

        finish();
    }

    private void showAdsUnavailable() {
        Toast.makeText(
                this,
                getString(R.string.unable_toLoad_ads),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Picks one of three texts. Before the first reward, it always shows the first-time
     * explanation. Otherwise a past end time shows the first message again, up to three hours left
     * shows the hours and minutes, and more than three hours shows the formatted end date.
     */
    private void updateTrialMessage(TextView tv) {

        // Logs the end date on every refresh, even when the explanation branch returns early.
        Logger.log("Триал истекает " + formatTrialDate(getTrialMonitor().getEndTrialTime()));

        // 3 hours = 10,800,000 ms, the boundary between the countdown text and the date text.
        long remainingForShow = TimeUnit.HOURS.toMillis(3);
        long remainderMillis = getTrialMonitor().getEndTrialTime() - System.currentTimeMillis();

        // Set only by extendTrial, so this stays false until a reward has actually been granted.
        boolean extendExplanationShowedPreviosly = getPrefHelper().getBoolean("extend_explanetion_trial_showed", false);

        // Until a reward has been earned once, the first-time explanation is shown.
        if (!extendExplanationShowedPreviosly) {
            tv.setText(tv.getContext().getString(R.string.extend_trial_first_messge));
            return;
        }

        // Stays empty when remainderMillis is exactly 0, since none of the branches below match
        // that value.
        String messege = "";

        if (remainderMillis < 0) {
            messege = tv.getContext().getString(R.string.extend_trial_first_messge);
        }

        String remainderTimeString;

        if (remainderMillis > 0 && remainderMillis <= remainingForShow) {
            String timeFormat = tv.getContext().getString(R.string.extended_trial_remainder_time_format);
            // Example: 5,400,000 ms left gives hours 1 and minutes 90 − 60 = 30, so the format
            // receives 1 and 30.
            remainderTimeString = String.format(
                            timeFormat,
                            TimeUnit.MILLISECONDS.toHours(remainderMillis),
                            TimeUnit.MILLISECONDS.toMinutes(remainderMillis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainderMillis))
                    );

            messege = String.format(
                    tv.getContext().getString(R.string.extend_trial_less_three_hours_message),
                    remainderTimeString);
        }

        // Strictly greater, so exactly 10,800,000 ms left still takes the countdown branch above.
        if (remainderMillis > remainingForShow) {
            formatTrialDate(getTrialMonitor().getEndTrialTime());
            messege = formatTrialDate(getTrialMonitor().getEndTrialTime());
            messege = String.format(tv.getContext().getString(R.string.extend_trial_second_message),
                    messege);
        }

        tv.setText(messege);
    }

    /**
     * Sets the explanation flag before extending, so the next message refresh leaves the
     * first-time branch.
     */
    private void extendTrial() {
        getPrefHelper().putBoolean("extend_explanetion_trial_showed", true);
        // Passes one day, 86,400,000 ms, to the trial manager.
        getTrialMonitor().extendTrial(TimeUnit.DAYS.toMillis(1));
        Toast.makeText(
                this,
                getString(R.string.full_version_activated),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Formats with the end_trial_date_format pattern in the default locale and time zone, building
     * a new formatter on each call.
     */
    private String formatTrialDate(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.end_trial_date_format));

        return format.format(cal.getTime());
    }

    public CheckBox getDontShowCheckBox() {
        return dontShowCheckBox;
    }

    public AdController getAdsHelper() {
        return adsHelper;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public SettingsStore getPrefHelper() {
        return prefHelper;
    }

    public TrialManager getTrialMonitor() {
        return trialMonitor;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public Button getShowRewardedAdsButton() {
        return showRewardedAdsButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

    public void setDontShowCheckBox(CheckBox dontShowCheckBox) {
        this.dontShowCheckBox = dontShowCheckBox;
    }

    public void setAdsHelper(AdController adsHelper) {
        this.adsHelper = adsHelper;
    }

    public void setFiles(Files files) {
        this.files = files;
    }

    public void setPrefHelper(SettingsStore prefHelper) {
        this.prefHelper = prefHelper;
    }

    public void setTrialMonitor(TrialManager trialMonitor) {
        this.trialMonitor = trialMonitor;
    }

    public void setMessageTextView(TextView messageTextView) {
        this.messageTextView = messageTextView;
    }

    public void setShowRewardedAdsButton(Button showRewardedAdsButton) {
        this.showRewardedAdsButton = showRewardedAdsButton;
    }
}
