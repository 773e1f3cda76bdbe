/*
 * Wires an activity's toolbar, drawer and navigation view together. The constructor attaches the
 * drawer toggle, opens the drawer from the toolbar's navigation icon, and shows or hides
 * purchase-related menu items by purchase state. It then routes each menu selection to an
 * activity, a browser, an email app or a caller-supplied callback. Every routed action first logs
 * a Firebase Analytics event named after it. The three optional callbacks let the hosting screen
 * decide how the map, joystick and playback screens start; if a callback is null, that item only
 * logs and closes the drawer.
 */
package ru.obmeto.mocklocations.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.PrefActivity
import ru.obmeto.mocklocations.PurchaseActivity
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.RateActivity

class NavigationDrawerHelper(val act: Activity,
                             toolbar: Toolbar,
                             supportActionBAr: ActionBar,
                             drawerLayout: DrawerLayout,
                             navView: NavigationView,
                             private val onStartMapActivity: (() -> Unit)? = null,
                             private val onStartJoysticActivity: (() -> Unit)? = null,
                             private val onStartPlaybackActivity: (() -> Unit)? = null
) {

    private val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(act)
    private var mFiles: Files = Files(act)

    init {
        val toggle = ActionBarDrawerToggle(act, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle)
        // Makes the toggle's indicator match the drawer's current open or closed state right after
        // the toggle is attached.
        toggle.syncState()

        supportActionBAr.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            mFirebaseAnalytics?.logEvent("nav_open", Bundle())
            drawerLayout.openDrawer(Gravity.LEFT)
        }

        val menu = navView.getMenu()
        // Visibility is set once at construction, so a purchase made while this helper exists is
        // not reflected until a new helper is built.
        setItemsVisibility(menu)

        // The listener closes the drawer before any branch runs, so the drawer is dismissed even
        // for an unmatched id or a null callback.
        navView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(Gravity.LEFT)

            // Handle navigation view item clicks
            when (item.itemId) {
                R.id.nav_to_import_export -> {
                    mFirebaseAnalytics?.logEvent("nav_to_import_export", Bundle())
                    act.startActivity(Intent(act, ImportExportActivity::class.java))
                }
                R.id.nav_to_settings -> {
                    mFirebaseAnalytics?.logEvent("nav_to_settings", Bundle())
                    act.startActivity(Intent(act, PrefActivity::class.java))
                }
                R.id.nav_to_purchase_full_version -> {
                    // This branch builds its intent from the application context and adds the
                    // extra "nameextra" with the value 1.
                    mFirebaseAnalytics?.logEvent("nav_to_purchase_full_version", Bundle())
                    // Start the purchase UI flow at PurchaseActivity.
                    act.startActivity(Intent(act.applicationContext,
                            PurchaseActivity::class.java)
                            .putExtra("nameextra", 1))
                }
                R.id.nav_to_donate -> {
                    mFirebaseAnalytics?.logEvent("nav_to_donate", Bundle())
                    act.startActivity(Intent(act, DonateActivity::class.java))
                }
                R.id.nav_to_rate_app -> {
                    mFirebaseAnalytics?.logEvent("nav_to_rate_app", Bundle())
                    act.startActivity(Intent(act, RateActivity::class.java))
                }
                R.id.nav_to_privacy_policy -> {
                    mFirebaseAnalytics?.logEvent("nav_to_privacy_policy", Bundle())
                    val personalmessage = act.getString(R.string.privacy_polycy_site)
                    val i = Intent(Intent.ACTION_VIEW)
                    // The address comes from a string resource, so it can differ per locale.
                    i.data = Uri.parse(personalmessage)
                    act.startActivity(i)
                }
                R.id.nav_to_email_at_developer -> {
                    mFirebaseAnalytics?.logEvent("nav_to_email_at_developer", Bundle())
                    composeEmail(arrayOf("developer@mail.example"), "Mock Locations app")
                }
                R.id.nav_to_map_win -> {
                    mFirebaseAnalytics?.logEvent("nav_to_map_win", Bundle())
                    onStartMapActivity?.invoke()
                }
                R.id.nav_to_joystic_win -> {
                    mFirebaseAnalytics?.logEvent("nav_to_joystic_win", Bundle())
                    onStartJoysticActivity?.invoke()
                }
                R.id.nav_to_playback_win -> {
                    mFirebaseAnalytics?.logEvent("nav_to_playback_win", Bundle())
                    onStartPlaybackActivity?.invoke()
                }
            }
            // Returning true marks the item as handled, so the navigation view displays it as the
            // selected item.
            true
        }
    }

    private fun composeEmail(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:") // only email apps should handle this
            putExtra(Intent.EXTRA_EMAIL, addresses)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no email app; here the tap is simply ignored.
        if (intent.resolveActivity(act.packageManager) != null) {
            act.startActivity(intent)
        }
    }


    private fun setItemsVisibility(menu: Menu) {
        // Only a stored purchase state of exactly 1 counts as the full version; any other value
        // keeps the purchase item visible.
        val isFullVersion = mFiles.getPurchaseState() == 1
        menu.findItem(R.id.nav_to_purchase_full_version).isVisible = !isFullVersion
        // The two items are mutually exclusive: once the full version is owned, donate replaces
        // purchase.
        menu.findItem(R.id.nav_to_donate).isVisible = isFullVersion
    }
}
