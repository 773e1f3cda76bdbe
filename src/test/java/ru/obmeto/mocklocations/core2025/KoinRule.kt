package ru.obmeto.mocklocations.core2025

import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/** Koin with the core2025 module for this test's Application (whatever the Application started). */
class KoinRule : ExternalResource() {
    override fun before() {
        stopKoin()
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(appModule)
        }
    }

    override fun after() {
        stopKoin()
    }
}
