/*
 * Packages a request for the mediator's provider to preload an interstitial as a () -> Unit,
 * binding the mediator and activity when it is constructed.
 */
package ru.obmeto.mocklocations.core2022.adshelper

import ru.obmeto.mocklocations.core2016.Logger

import android.app.Activity
import ru.obmeto.mocklocations.core2016.L

internal class InterstitialLoadAction(private val mediator: AdsMediator, private val activity: Activity) :
    ()->Unit {

    override fun invoke() {
        mediator.provider.loadInterstitialAds(activity)
        Logger.log("provider.loadInterstitialAds(activity)")
    }
}
