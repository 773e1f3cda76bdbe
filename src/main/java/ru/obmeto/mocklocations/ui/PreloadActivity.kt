/*
 * Shows a preload screen and, on each start, runs a startup sequence in a coroutine: Maps SDK
 * initialization, then application component initialization, then remote config loading. One
 * ten-second timeout bounds the whole sequence. Two callback classes turn the SDK and remote
 * config callbacks into suspending waits. On success, timeout or error, it opens RouteWinActivity
 * once, guarded by an atomic flag, and then finishes itself.
 */
package ru.obmeto.mocklocations.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import ru.obmeto.mocklocations.MyApplication
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2016.SettingsStore
import ru.obmeto.mocklocations.core2025.routewin.RouteWinActivity
import util.ActivityHelper
import util.AnalyticsTracker
import util.AppDispatchers

class PreloadActivity : AppCompatActivity() {


    private fun createAnalytics(activity: PreloadActivity) = FirebaseAnalytics.getInstance(activity)
    private fun createActivityHelper(activity: PreloadActivity) = ActivityHelper(activity)
    private fun createSettings(activity: PreloadActivity) = SettingsStore(activity)


    private fun createRemoteConfig(activity: PreloadActivity) = RemoteConfigHelper(activity)



    /**
     * Lazy, so each helper is built on first use inside the startup coroutine, when the activity
     * already has a context. Settings and remote config are only built if the sequence gets past
     * the maps step.
     */
    private val analytics by lazy { createAnalytics(this) }
    private val activityHelper by lazy { createActivityHelper(this) }
    private val settings by lazy { createSettings(this) }

    private val remoteConfig by lazy { createRemoteConfig(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preload)
        // The !! throws if the layout has no view with id main. The listener pads that view by the
        // system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<android.view.View>(R.id.main)!!) { v, insets ->
            applySystemBarInsets(v, insets)
        }
        AnalyticsTracker.logEvent(this, "step_00_open_preload_activity")
    }

    private suspend fun initApp() {
        (applicationContext as MyApplication).getComponent().initialize()
    }

    /**
     * Cancellable, so the ten-second timeout also ends the wait when the maps callback never comes
     * (no Google Play services: MapsInitializer then returns an error code without calling back).
     */
    private suspend fun initMaps() = suspendCancellableCoroutine { continuation ->
        val initStartTime = System.currentTimeMillis()
        MapsInitializer.initialize(
            applicationContext,
            MapsInitializer.Renderer.LATEST,
            MapsInitCallback(initStartTime, continuation)
        )
    }

    // сверка хеша имени пакета приложения
    private fun isWrongPackage(act: Activity): Boolean {
        // True when the hash of the running package name differs from the fixed constant.
        // String.hashCode is deterministic, so the same package name always gives the same answer.
        return act.applicationInfo.packageName.hashCode() != 285720080
    }

    private fun openRouteWin(){
        // Starts the next screen and logs the step. Every caller checks routeWinOpened first, so
        // this runs at most once per onStart.
        startActivity(Intent(this, RouteWinActivity::class.java))
        AnalyticsTracker.logEvent(this@PreloadActivity, "step_01_launch_main_activity")
    }



    override fun onStart() {
        super.onStart()

        // флаг не даёт открыть RouteWinActivity повторно
        val routeWinOpened = AtomicBoolean(false)
        // Read only by the success log, to report how long the three steps took.
        val preloadStartTime = System.currentTimeMillis()

        // Tied to lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        // Each onStart launches a new coroutine with its own fresh flag.
        lifecycleScope.launch(AppDispatchers.getDispatcher()) {
            try {
                // The 10,000 ms limit covers all three steps together. On timeout the block yields
                // null and the run branch opens the window.
                withTimeoutOrNull(1000L * 10) {
                    // Инициализируем Google Maps первым делом (синхронно через suspendCancellableCoroutine)
                    initMaps()

                    // потом инициализация приложения, только для исходного пакета
                    if (!isWrongPackage(this@PreloadActivity)) initApp()

                    // потом остальные инициализации remote config
                    awaitRemoteConfigCallback()
                    // Runs only after the remote config callback, so the stored limit is the
                    // loaded value. If loading runs past the timeout, this line is never reached
                    // and the stored value stays as it was.
                    settings.putInt(
                        "wakelock_daily_limit_in_minutes",
                        remoteConfig.getInt("a_2026_wakelock_daily_limit_in_minutes")
                    )
                    analytics.logEvent(
                        "preload_activity_remote_loaded",
                        Bundle()
                    )
                    Logger.log("PraloadActivity отработала штатно за ${System.currentTimeMillis() - preloadStartTime} мс")
                    // If openRouteWin throws after the flag is set, the catch block sees true and
                    // does not open the window a second time.
                    if (!routeWinOpened.getAndSet(true)) {

                        openRouteWin()
                    }
                } ?: run {
                    Logger.log("Не дождались таймаута!!!!")
                    analytics.logEvent("preload_activity_remote_timeout", Bundle())
                    if (!routeWinOpened.getAndSet(true)) {
                        openRouteWin()
                    }
                }
            } catch (e: Exception) {
                // An exception from any step still leads to opening RouteWinActivity, unless the
                // flag shows it is already open.
                Logger.logError("Error in onStart: ${e.message}")
                if (!routeWinOpened.getAndSet(true)) {
                    openRouteWin()
                }
            }
            // Each path, success, timeout or error, ends the launcher once the window is open.
            finish()
        }

    }

    /**
     * Suspends until RemoteConfigReadyCallback.onLoaded resumes it. Being cancellable lets the
     * enclosing timeout abandon the wait.
     */
    private suspend fun awaitRemoteConfigCallback(): Unit = suspendCancellableCoroutine { continuation ->
        remoteConfig.load(RemoteConfigReadyCallback(continuation))
    }

    /**
     * Returns the insets unchanged after padding, so child views still receive them.
     */
    private fun applySystemBarInsets(v: android.view.View, insets: androidx.core.view.WindowInsetsCompat): androidx.core.view.WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)
        return insets
    }
}
