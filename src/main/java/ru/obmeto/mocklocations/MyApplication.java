/*
 * Sets up process-wide services when the app starts. onCreate runs DebugMode, then startAppKoin,
 * then the ad bootstrapper with LocaleFactory, and finally asks the Maps SDK for the latest
 * renderer. The SDK reports the renderer it actually chose through onMapsSdkInitialized, which
 * only logs it.
 */
package ru.obmeto.mocklocations;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import androidx.multidex.MultiDexApplication;

import ads.AdsManager;
import kotlin.jvm.internal.Intrinsics;
import ru.obmeto.mocklocations.core2016.DebugMode;
import ru.obmeto.mocklocations.core2025.AppModuleKt;
import ru.obmeto.mocklocations.core2016.Logger;

public final class MyApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback {

    /**
     * There is one AdsManager per application instance, and getBootstrapper hands it out.
     */
    private final AdsManager bootstrapper = new AdsManager();

    public final AdsManager getBootstrapper() {
        return this.bootstrapper;
    }

    /**
     * The app's start-up part that PreloadActivity runs again (for the original package only):
     * the ads with the provider chosen by the locale.
     */
    public final MyApplication getComponent() {
        return this;
    }

    /**
     * LocaleFactory builds a new provider on each invoke, chosen by the default locale's language.
     */
    public final void initialize() {
        this.bootstrapper.init(this, LocaleFactory.instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugMode.init(this);
        AppModuleKt.startAppKoin(this);
        initialize();
        // Requests the latest renderer; the one the SDK actually uses is reported to
        // onMapsSdkInitialized on this object.
        MapsInitializer.initialize(this.getApplicationContext()
                , MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        // Only logs: LATEST and LEGACY each get a message, and nothing else changes.
        switch (renderer) {
            case LATEST: {
                Logger.log("The latest version of the renderer is used.");
                break;
            }
            case LEGACY: {
                Logger.log("The legacy version of the renderer is used.");
            }
        }

    }
}
