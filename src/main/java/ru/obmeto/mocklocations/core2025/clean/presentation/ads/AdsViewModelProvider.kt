/*
 * Acts as a deferred factory for AdsViewModel, so the owner, its store and the extras are looked
 * up only when invoke runs. Koin creates the instance in the fragment's scope and keeps it in the
 * owner's ViewModelStore. Fragments that pass the same owner and qualifier therefore share one
 * AdsViewModel.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.ads

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves AdsViewModel through Koin, using the fragment's Koin scope and the store of the owner
 * returned by ownerProvider.
 */
@OptIn(KoinInternalApi::class)
class AdsViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProvider: () -> ViewModelStoreOwner,
    private val extrasProvider: (() -> CreationExtras?)?,
    private val parametersProvider: ParametersDefinition?,
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // Called on every invoke, so the owner is taken at resolution time rather than when the
        // provider was built.
        val owner = ownerProvider()
        val store = owner.viewModelStore
        // Explicit extras take priority. Otherwise an activity owner supplies its own defaults,
        // and any other owner falls back to the fragment's defaults.
        val extras = extrasProvider?.invoke() ?: when (owner) {
            is ComponentActivity -> owner.defaultViewModelCreationExtras
            else -> fragment.defaultViewModelCreationExtras
        }
        // When the store already holds an AdsViewModel for this key, that instance comes back and
        // the qualifier and parameters are not used again.
        return resolveViewModel(
            AdsViewModel::class,
            store,
            extras = extras,
            qualifier = qualifier,
            scope = fragment.getKoinScope(),
            parameters = parametersProvider,
        )
    }
}
