/*
 * Hosts the route screen. It builds the toolbar and navigation drawer, starts billing when the
 * stored purchase state is not 1, and may forward straight to the manual-control, playback or main
 * screen saved as the start screen. Drawer callbacks and the ChooseActivityFragment listener both
 * lead into the same helpers, which save the chosen start screen before opening it. Ads visibility
 * flows from AdsViewModel's state into the options menu: a collector invalidates the menu, and
 * onPrepareOptionsMenu reads the current value together with the stored purchase state to show or
 * hide menu groups.
 */
package ru.obmeto.mocklocations.core2025.routewin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.main.NavigationDrawerController
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import export.ExportViewModel
import helpers.RouteDialogs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import noads.NoAdsDialogFragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import resume.ResumeHandler
import ru.obmeto.mocklocations.ExperementalModeActivity
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.MainActivity
import ru.obmeto.mocklocations.ManualControlActivity
import ru.obmeto.mocklocations.PlaybackActivity
import ru.obmeto.mocklocations.PrefActivity
import ru.obmeto.mocklocations.PurchaseActivity
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.RateActivity
import ru.obmeto.mocklocations.core2016.BillingRepository
import ru.obmeto.mocklocations.core2016.DebugMode
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2016.SettingsStore
import ru.obmeto.mocklocations.core2025.clean.presentation.ads.AdsViewModel
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment
import ru.obmeto.mocklocations.ui.DeviceInfoActivity
import ru.obmeto.mocklocations.ui.ImportExportActivity
import startup.ActivityPreparer
import util.AppDispatchers

class RouteWinActivity : AppCompatActivity(), ChooseActivityFragment.ChooseActivityListener {

    private val adsViewModel: AdsViewModel by viewModel()
    private val exportViewModel: ExportViewModel by viewModel()
    /**
     * Both fields are assigned at the start of onCreate. setupBilling, openStartScreen and the
     * menu callbacks read them, so they must run after that assignment or an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var files: Files
    private lateinit var prefHelper: SettingsStore


    private fun setupBilling() {
        // A stored state of 1 skips the whole billing setup, so no listeners are registered and
        // connect is never called for this activity instance.
        val isFullVersion = files.getPurchaseState() == 1
        if (isFullVersion) {
            return
        }
        val billingHelper = BillingRepository.getInstance(this.application)
        billingHelper.setPurchaseListener(object : BillingRepository.PurchaseListener {
            // Every result rewrites the stored state. True stores 1, sends a broadcast and
            // notifies the ads model; false stores 0 and notifies it the other way. Later purchase
            // checks in this class read the new value.
            override fun onPurchaseResult(isFullVersion: Boolean, purchase: Purchase?) {

                Logger.log("Is full version listener!!!! $isFullVersion") //либо true либо false
                if (isFullVersion) {
                    files.setPurchaseState(1)
                    sendBroadcast(Intent("ru.obmeto.mocklocations.bayapp"))
                    adsViewModel.onPurchased()
                } else {
                    files.setPurchaseState(0)
                    adsViewModel.onNotPurchased()
                }
            }
        })

        billingHelper.addCurrencyListener(object : BillingRepository.CurrencyListener {
            override fun onCurrencyReceived(currencyType: String) {
                Logger.log("Получили валюту в MainActivity = $currencyType")
                // The currency string is kept under "currency_type" and is overwritten each time
                // the listener fires.
                prefHelper.putString("currency_type", currencyType)
            }
        })
        // Connect is called last, so both listeners are registered before the connection starts.
        billingHelper.connect(this)
    }

    private fun onWatchVideoClicked() {
        Logger.log("NoAdsDialog: Watch video clicked")
        adsViewModel.watchVideo()
    }

    private fun saveStartScreen( value: Int) {
        prefHelper.putInt("start_activity", value)
    }
    /**
     * A public entry point that asks the ads model to refresh; nothing in this class calls it.
     */
    fun reloadAds() {
        adsViewModel.refresh()
    }

    private fun openStartScreen() {

        // The default 4 matches none of the branches below, so with nothing saved the activity
        // stays on this screen. Values 2 and 3 are written by openManualControl and openPlayback;
        // this class never writes 1.
        val startScreen = prefHelper.getInt("start_activity", 4)

        // A match starts the target and calls finish. Since finish does not return from onCreate,
        // the rest of onCreate still runs.
        if (startScreen == 2) {
            startActivity(Intent(this, ManualControlActivity::class.java))
            finish()
        }

        if (startScreen == 3) {
            startActivity(Intent(this, PlaybackActivity::class.java))
            finish()
        }

        if (startScreen == 1) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun setupToolbarAndDrawer() {

        // findViewById only works after setContentView. The !! below throw a NullPointerException
        // if the layout lacks any of these views.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        // The first of the four callbacks is a no-op; the other three open the start dialog,
        // manual control and playback.
        NavigationDrawerController(
            this,
            toolbar!!,
            supportActionBar!!,
            drawerLayout!!,
            navView!!,
            ::doNothing,
            ::onDialogClicked,
            ::onManualClicked,
            ::onPlaybackClicked
        )
    }

    private fun doNothing() {
    }

    private fun onDialogClicked() {
        showStartDialog()
    }

    private fun onManualClicked() {
        openManualControl()
    }

    private fun onPlaybackClicked() {
        openPlayback()
    }
    /**
     * Height in dp is pixels divided by density. For example, 960 px at density 2.0 gives 480 dp,
     * which is under 600 and locks portrait; 1280 px gives 640 dp and leaves orientation free.
     */
    private fun isSmallScreen(): Boolean {
        val displayMetrics = resources.displayMetrics
        val heightDp = displayMetrics.heightPixels / displayMetrics.density
        return heightDp < 600
    }

    private fun openManualControl() {
        // The value is saved before starting the activity, so the next onCreate of this screen
        // forwards to ManualControlActivity through openStartScreen.
        saveStartScreen(2)
        startActivity(Intent(this, ManualControlActivity::class.java))
    }

    private fun showStartDialog() {
        RouteDialogs(this).showStartDialog()
    }

    private fun openPlayback() {
        saveStartScreen(3)
        startActivity(Intent(this, PlaybackActivity::class.java))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityPreparer.prepare(this)
        Logger.log("Create route activity")
        super.onCreate(savedInstanceState)

        files = Files(this)
        prefHelper = SettingsStore(this)
        // Orientation is requested before the layout is inflated.
        if (isSmallScreen()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The layout must be set before setupToolbarAndDrawer looks up its views.
        setContentView(R.layout.activity_route)

        setupToolbarAndDrawer()
        setupBilling()
        Logger.log("Create route activity complete")
        openStartScreen()
        // repeatOnLifecycle stops collecting below STARTED and restarts on each start. The map
        // plus distinctUntilChanged means the menu is invalidated only when showAds changes value,
        // not on every emission.
        lifecycleScope.launch(AppDispatchers.dispatcher()) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                adsViewModel.adsState()
                    .map { it.showAds }
                    .distinctUntilChanged()
                    .collect { invalidateOptionsMenu() }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The three purchase groups depend on the stored state. With state 1, gr_show_if_pro is
        // visible and gr_not_show_if_pro and toproutes are hidden; any other value reverses that.
        // debug_menu_remove is hidden in every case.
        menu.setGroupVisible(R.id.show_if_ads, adsViewModel.adsState().value.showAds)
        menu.setGroupVisible(R.id.gr_not_show_if_pro, files.getPurchaseState() != 1)
        menu.setGroupVisible(R.id.toproutes, files.getPurchaseState() != 1)
        menu.setGroupVisible(R.id.debug_menu, DebugMode.isEnabled())
        menu.setGroupVisible(R.id.debug_menu_remove, false)
        menu.setGroupVisible(R.id.gr_show_if_pro, files.getPurchaseState() == 1)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Both menu resources are inflated into the same menu, and returning true lets it be
        // shown.
        menuInflater.inflate(R.menu.main, menu)
        menuInflater.inflate(R.menu.routes5, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.hide_donation -> {
                // The event is logged and the dialog is marked as shown before the fragment
                // appears. The dialog gets its delay from the model and calls onWatchVideoClicked
                // as its watch-video action.
                adsViewModel.logEvent("ad_free_dialog_open")
                adsViewModel.onDialogShown()
                NoAdsDialogFragment.newInstance(
                    adsViewModel.getDialogDelay(),
                    ::onWatchVideoClicked
                ).show(supportFragmentManager, "NoAdsDialogFragment")
                true
            }


            R.id.device_info -> {
                startActivity(Intent(this, DeviceInfoActivity::class.java))
                true
            }

            R.id.pref -> {
                startActivity(Intent(this, PrefActivity::class.java))
                true
            }

            R.id.rate -> {
                startActivity(Intent(this, RateActivity::class.java))
                true
            }

            R.id.about_exit -> {

                finishAffinity()
                true
            }

            R.id.pk_fullverstion -> {
                startActivity(
                    Intent(applicationContext, PurchaseActivity::class.java).putExtra(
                        "nameextra", 1
                    )
                )
                true
            }

            R.id.feed_back -> {
                val url = resources.getString(R.string.link_to_site)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // If no activity can handle the link, the tap does nothing, yet the item is still
                // reported as handled.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }

                true
            }

            R.id.export_db -> {
                exportViewModel.export()
                true
            }

            R.id.import_export_db -> {
                startActivity(Intent(this, ImportExportActivity::class.java))
                true
            }

            R.id.cp_experemental_mode -> {
                startActivity(
                    Intent(
                        applicationContext,
                        ExperementalModeActivity::class.java
                    )
                )
                true
            }

            // The item is consumed without any action.
            R.id.nav_open -> {
                true
            }


            else -> {

                // Unmatched ids are passed to the superclass's handling.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
        // A new ResumeHandler is built and run on every resume, including the first one after
        // onCreate.
        ResumeHandler(this).handle()
    }

    /**
     * The fragment's choices reuse the drawer's helpers, so picking playback or manual here also
     * saves the start screen.
     */
    override fun onPlaybackSelected() {
        openPlayback()
    }

    override fun onManualSelected() {
        openManualControl()
    }

    override fun onStartDialogSelected() {
        showStartDialog()
    }

    override fun onNoAdsInfoSelected() {
        RouteDialogs(this).showNoAdsInfo()
    }

}
