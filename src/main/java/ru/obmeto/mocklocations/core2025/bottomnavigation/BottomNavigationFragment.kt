/*
 * A bottom navigation bar that forwards tab taps to its host activity. onAttach requires the host
 * to implement ChooseActivityListener. The view is inflated under AppTheme, and the modes tab is
 * forced visible. On each resume, the tab whose id resource name matches the host activity's
 * simple class name is selected, and a NavMode check can redirect the modes tab to the mode tab.
 * The first and last tab views are exposed for other code to reach.
 */
package ru.obmeto.mocklocations.core2025.bottomnavigation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import navigation.NavHelper
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment
import modes.NavMode

class BottomNavigationFragment : Fragment() {
    /**
     * Null until onAttach, and tap callbacks are skipped while it is null.
     */
    private var listener: ChooseActivityFragment.ChooseActivityListener? = null
    /**
     * Lazy, so a NavHelper is created only when onResume reaches the modes-tab check.
     */
    private val navHelper: NavHelper by lazy { createNavHelper() }

    private var bottomNavigationView: BottomNavigationView? = null
    private fun createNavHelper(): NavHelper {
        return NavHelper(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Cloning the inflater with this wrapper gives the inflated views AppTheme attributes,
        // whatever theme the host activity uses.
        val contextThemeWrapper: Context =
            ContextThemeWrapper(requireContext(), R.style.AppTheme)
        val localInflater = inflater.cloneInContext(contextThemeWrapper)

        val view: View = localInflater.inflate(R.layout.fragment_bottom_navigation, container, false)

        bottomNavigationView = view.findViewById<BottomNavigationView?>(R.id.bottom_navigation)

        bottomNavigationView?.apply {
            menu.findItem(R.id.navigation_modes).setVisible(true)

            // Returning true for every item, including ids that match no branch, marks the tapped
            // item as selected.
            setOnNavigationItemSelectedListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.navigation_mode -> {
                        listener?.onModeClick()
                    }

                    R.id.navigation_execute -> {
                        listener?.onExecuteClick()
                    }

                    R.id.navigation_settings -> {
                        listener?.onSettingsClick()
                    }

                    R.id.navigation_modes -> {
                        listener?.onModesClick()
                    }
                }
                true
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Looks up an id resource named exactly like the host activity class. If no such id
        // exists, the result is 0.
        var bottomSelectedItem = resources.getIdentifier(
            requireActivity().javaClass.simpleName,
            "id",
            requireActivity().packageName
        )
        // In SEPARATE_SPEED_INPUT_FRAGMENT mode, a host that maps to the modes tab highlights the
        // mode tab instead.
        if (bottomSelectedItem == R.id.navigation_modes) {
            if (navHelper.getCurrentNavMode() == NavMode.SEPARATE_SPEED_INPUT_FRAGMENT)
                bottomSelectedItem = R.id.navigation_mode
        }

        // Selecting by id goes through the menu like a tap, so the item listener and its host
        // callback can run here too. An id of 0 matches no item.
        bottomNavigationView?.selectedItemId = bottomSelectedItem
    }

    /**
     * Returns null before onCreateView has run.
     */
    fun getFirstTabView(): View? = bottomNavigationView?.findViewById(R.id.navigation_mode)

    fun getLastTabView(): View? = bottomNavigationView?.findViewById(R.id.navigation_modes)

    /**
     * A host that does not implement the listener fails here with a ClassCastException that
     * carries the activity's text.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        try {
            listener = context as ChooseActivityFragment.ChooseActivityListener
        } catch (e: ClassCastException) {
            throw ClassCastException(getActivity().toString() + " must implement OnArticleSelectedListener")
        }
    }
}
