/*
 * Receives the load and reward events of one rewarded ad that YandexAdProvider.showRewarded
 * creates, closing the loading dialog that method opened and passing the outcome to the caller's
 * callbacks. A successful load shows the ad at once. A failed load calls one of two callbacks,
 * chosen by the error code. A granted reward calls onRewarded, and the other events do nothing.
 */
package ads;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.obmeto.mocklocations.core2016.Logger;

public final class RewardedListener implements RewardedAdEventListener {

    final LoadingDialog loadingDialog;
    final YandexAdProvider provider;
    final RewardedAd rewardedAd;
    final Function0<Unit>  onProviderHaveNotAds;
    final Function0<Unit>  onErrorLoadAds;
    final Function0<Unit> onRewarded;


    RewardedListener(LoadingDialog loadingDialog,
        YandexAdProvider provider,
        RewardedAd rewardedAd,
        Function0<Unit> onProviderHaveNotAds,
        Function0<Unit> onErrorLoadAds,
        Function0<Unit> onRewarded
    ) {
        this.loadingDialog = loadingDialog;
        this.provider = provider;
        this.rewardedAd = rewardedAd;
        this.onProviderHaveNotAds = onProviderHaveNotAds;
        this.onErrorLoadAds = onErrorLoadAds;
        this.onRewarded = onRewarded;
    }

    @Override
    public void onAdLoaded() {
        // The dialog is closed on both load outcomes, here and in onAdFailedToLoad, so it never
        // stays open after a result arrives.
        loadingDialog.dismiss();
        // Shows the ad this listener was created for, not a newer one a later showRewarded made.
        rewardedAd.show();
        Logger.log("Rewarded yandex ads loaded");
    }

    @Override
    public void onAdFailedToLoad( AdRequestError adRequestError) {

            // Closed before either callback runs, so the callback starts with the dialog already
            // gone.
            loadingDialog.dismiss();
            // Code 4: the provider has no ad to show
            if (adRequestError.getCode() == 4) {
                onProviderHaveNotAds.invoke();
            } else {
                onErrorLoadAds.invoke();
            }
            Logger.log("Rewarded yandex ads faled to load: " + adRequestError);

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onLeftApplication() {

    }

    @Override
    public void onReturnedToApplication() {

    }

    @Override
    public void onRewarded(Reward reward) {
        // Runs the caller's reward action. The Reward argument's amount and type are not passed
        // on.
        onRewarded.invoke();
    }

    @Override
    public void onImpression( ImpressionData impressionData) {

    }

}
