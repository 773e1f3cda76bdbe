package ru.obmeto.mocklocations.core2025

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.fragments.ChooseActivityFragment

/** Test host: the navigation graph of RouteWinActivity's content (the route editor), alone. */
class RouteEditorHostActivity : AppCompatActivity(), ChooseActivityFragment.ChooseActivityListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = View.generateViewId()
        setContentView(container)
        val host = NavHostFragment.create(R.xml.main_graph)
        supportFragmentManager.beginTransaction().replace(container.id, host).setPrimaryNavigationFragment(host).commitNow()
    }

    override fun onPlaybackSelected() {}
    override fun onManualSelected() {}
    override fun onStartDialogSelected() {}
    override fun onNoAdsInfoSelected() {}
}
