/*
 * A test screen that shows a banner ad and an interstitial ad from two buttons. onCreate builds
 * one AdsLoader, sets it up with the banner container, and shares it between both button handlers.
 * Each show call passes three lambdas that forward to handlers named for load, failure and click,
 * and all of these handlers are empty. The root view is padded by the system-bar insets.
 */
package ru.obmeto.mocklocations.core2024

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ads.AdsLoader
import ru.obmeto.mocklocations.R

class TestAdsActivity : AppCompatActivity() {
    private fun showBannerAds(ads: AdsLoader,view: View) {

        ads.showBanner(
            {bannerOnLoad()},
            {bannerOnFail()},
            {bannerOnClick()},
        )
    }

    private fun bannerOnLoad() {
    }
    private fun bannerOnFail() {
    }
    private fun bannerOnClick() {
    }





    private fun showInterstitialAds(ads: AdsLoader, view: View) {

        ads.showInterstitial (
            {interstitialOnLoad()},
            {interstitialOnFail()},
            {interstitialOnClick()},
        )

    }

    private fun interstitialOnLoad() {
    }
    private fun interstitialOnFail() {
    }
    private fun interstitialOnClick() {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_ads)
        // Padding the root view keeps the buttons and the banner out from under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)!!) { v, insets ->
            applySystemBarPadding(v,insets)
        }

        val bannerContainer = findViewById<LinearLayout>(R.id.bannerContainer)!!

        // setup runs before either click listener is attached, so every show call gets a loader
        // that already has its banner container.
        val ads = AdsLoader(this)
        ads.setup(bannerContainer,true)

        findViewById<Button>(R.id.testAdsButtonBanner)!!.setOnClickListener { showBannerAds(ads, it) }
        findViewById<Button>(R.id.testAdsButtonInterstitial)!!.setOnClickListener { showInterstitialAds(ads, it) }







    }

    /**
     * Copies each system-bar inset edge into the view's padding, for example a top inset of 63
     * becomes a top padding of 63. It returns the insets unconsumed so child views still receive
     * them.
     */
    private fun applySystemBarPadding(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }
}
