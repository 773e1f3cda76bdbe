/*
 * Declares the Koin graph for the newer screens and starts it. The graph holds one shared Tutorial
 * plus a view-model factory per screen, each taking the Application from Koin's Android context.
 * startAppKoin must run before any screen asks Koin for these view models.
 */
package ru.obmeto.mocklocations.core2025

import android.app.Application
import export.ExportViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.obmeto.mocklocations.core2025.clean.presentation.ads.AdsViewModel
import ru.obmeto.mocklocations.core2025.clean.presentation.mainmap.SetPathViewModel
import tutorial.SeparateTutorial
import tutorial.Tutorial
import viewmodel.EventViewModel
import viewmodel.PermissionsViewModel

/** The view models of the core2025 screens, for startKoin { modules(appModule) }. */
val appModule = module {
    // As a single, the same Tutorial goes to every definition that asks for it through get(), such
    // as SetPathViewModel's constructor.
    single { Tutorial() }
    viewModel { SetPathViewModel(androidApplication(), get()) }
    viewModel { SeparateTutorial(androidApplication()) }
    viewModel { EventViewModel(get()) }
    viewModel { PermissionsViewModel() }
    viewModel { AdsViewModel(androidApplication()) }
    viewModel { ExportViewModel(androidApplication()) }
}

/** Starts Koin for the app (MyApplication.onCreate) with the view models that its screens take. */
fun startAppKoin(app: Application) {
    stopKoin() // nothing to stop in a new process; a host that makes a new Application per run has one
    startKoin {
        // Supplies what androidApplication() returns in the definitions above.
        androidContext(app)
        modules(appModule)
    }
}
