/*
 * Decides whether to ask the user to allow mock locations and, if so, leads them from a prompt to
 * the developer settings screen, falling back to an error dialog with a help link. showIfNeeded
 * asks MockLocationChecker two questions and builds the prompt only when both answers are
 * negative. The prompt's positive button opens developer settings in one of two ways depending on
 * the API level. When developer options are off, or launching fails with an exception,
 * showDeveloperOptionsError follows. Its help button opens a URL read from RemoteConfigHelper.
 */
package ru.obmeto.mocklocations.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper;

public final class EnableMockDialog {

    /**
     * Hosts every dialog and starts every intent; its Application is also handed to the checker.
     */
    private final Activity activity;

    public EnableMockDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Проверяет условия и при необходимости показывает диалог
     * "Включить фейковые координаты".
     *
     * @return true, если диалог был показан
     */
    public boolean showIfNeeded() {
        // A new checker is built on each call, so the result reflects the current system state
        // rather than a cached one.
        ru.obmeto.mocklocations.MockLocationChecker mockChecker =
                new ru.obmeto.mocklocations.MockLocationChecker(activity.getApplication());

        // The prompt is skipped when mock locations are already enabled or the app is a system
        // app; only both being false returns true.
        boolean notAllowed = !mockChecker.isMockLocationEnabled() && !mockChecker.isSystemApp();

        if (notAllowed) {
            showEnableDialog();
            return true;
        }

        return false;
    }

    /**
     * Показывает диалоговое окно с просьбой включить фейковые координаты.
     */
    private void showEnableDialog() {
        // Used only to reach the content resolver for the settings read below.
        final Context appContext = activity.getApplicationContext();

        // API 23 (M) and above get turn_on_mock_loc_m as the message; older versions get
        // dialog_text.
        int text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? R.string.turn_on_mock_loc_m
                : R.string.dialog_text;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_zagolovok);
        builder.setMessage(text);

        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The default of 0 makes a missing setting count as developer options being
                    // off, which routes to the error dialog.
                    int isDeveloperEnable = Settings.Secure.getInt(
                            appContext.getContentResolver(),
                            Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED,
                            0
                    );

                    if (0 == isDeveloperEnable) {
                        showDeveloperOptionsError();
                    } else {
                        activity.startActivity(
                                new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        );
                    }
                } else {
                    // Below API 26 there is no check; the settings activity is addressed by
                    // explicit class name, and if the device lacks it the launch exception lands
                    // in the catch below.
                    activity.startActivity(
                            new Intent()
                                    .setClassName(
                                            "com.android.settings",
                                            "com.android.settings.DevelopmentSettings"
                                    )
                    );
                }
            } catch (Exception e) {
                // Catches both a failed settings read and a failed activity launch, giving the
                // user the same help dialog either way.
                showDeveloperOptionsError();
            }
        });

        builder.setNegativeButton(R.string.dialog_cansel, (dialog, which) -> {
            // ничего не делаем
        });

        builder.create().show();
    }

    /**
     * Показывает сообщение об ошибке открытия настроек разработчика
     * и предлагает открыть справку.
     */
    private void showDeveloperOptionsError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(R.string.error_open_developer_options);
        adb.setMessage(R.string.text_error_open_developer_options);
        adb.setIcon(android.R.drawable.ic_dialog_alert);

        adb.setPositiveButton(R.string.how_to_video, (dialog, which) -> {
            // The help link is the string stored in remote config under
            // "how_to_enable_developer_options", opened with a generic VIEW intent.
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(new RemoteConfigHelper(activity).getString("how_to_enable_developer_options")))
            );
        });

        adb.setNegativeButton(R.string.dialog_cansel, (dialog, which) -> {
            // ничего не делаем
        });

        adb.create().show();
    }
}
