/*
 * Shows a set of buttons inflated from fragment_right_buttons; its only wired button opens a
 * MapSettingsDialog built on the fragment's context. onCreate adds nothing to the base class, and
 * the `!!` lookup throws if the layout lacks btn_open_map_settings.
 */
package ru.obmeto.mocklocations.core2025.maplayer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import mapsettings.MapSettingsDialog
import ru.obmeto.mocklocations.R

class RightButtonsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_right_buttons, container, false)
        view.findViewById<Button>(R.id.btn_open_map_settings)!!.setOnClickListener {
            MapSettingsDialog(requireContext()).show()
        }
        return view
    }
}
