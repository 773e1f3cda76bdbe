/*
 * Supplies a fragment's host activity lazily, resolving it only when invoked.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.ads

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class ActivityProvider(private val fragment: Fragment) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity = fragment.requireActivity()
}
