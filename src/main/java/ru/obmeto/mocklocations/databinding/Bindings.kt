/*
 * Gives each listed layout a binding class whose constructor looks up every needed view by id
 * under the given root and keeps it in a public field. The lookups run once, in declaration order,
 * when the binding is built, so the fields stay fixed for the binding's life and callers need no
 * findViewById of their own. @JvmField makes each one a plain field that Java screens read
 * directly. Classes without fields expose only the root that ViewDataBinding holds.
 */
package ru.obmeto.mocklocations.databinding

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.yandex.mobile.ads.banner.BannerAdView
import ru.obmeto.mocklocations.R

// The bindings that the data-binding compiler generates for the layouts DataBinderMapperImpl names.

/** fragment_main_map: the route editor (MainMapFragmentClean). */
class FragmentMainMapBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root) {
    /**
     * requireViewById throws IllegalArgumentException when no view with this id sits under root,
     * so removing or renaming an id in the layout stops construction at the first missing one.
     */
    @JvmField val addPointButton: Button = root.requireViewById(R.id.addPointButton)
    @JvmField val applyStopPointSettingsButton: Button = root.requireViewById(R.id.applyStopPointSettingsButton)
    @JvmField val buttonHideRouteSettings: Button = root.requireViewById(R.id.buttonHideRouteSettings)
    @JvmField val buttonInactiveSeparateConformRoute: Button = root.requireViewById(R.id.buttonInactiveSeparateConformRoute)
    @JvmField val buttonSeparateConformRoute: Button = root.requireViewById(R.id.buttonSeparateConformRoute)
    @JvmField val buttonSeparatePlayRoute: Button = root.requireViewById(R.id.buttonSeparatePlayRoute)
    @JvmField val buttonShowRouteSettings: Button = root.requireViewById(R.id.buttonShowRouteSettings)
    @JvmField val clearPointsButton: Button = root.requireViewById(R.id.clearPointsButton)
    @JvmField val disableSeparateSpeedButton: Button = root.requireViewById(R.id.disableSeparateSpeedButton)
    @JvmField val disableSpeedButton: Button = root.requireViewById(R.id.disableSpeedButton)
    /**
     * The declared type is the cast target: if the layout puts a different widget class behind
     * this id, the assignment fails with ClassCastException, so a widget change in the XML has to
     * be matched here.
     */
    @JvmField val editTextMaxSpeedInputLimit: EditText = root.requireViewById(R.id.editTextMaxSpeedInputLimit)
    @JvmField val editTextMaxStopTime: EditText = root.requireViewById(R.id.editTextMaxStopTime)
    @JvmField val editTextMaxStopTimeLimit: EditText = root.requireViewById(R.id.editTextMaxStopTimeLimit)
    @JvmField val editTextMinSpeedInputLimit: EditText = root.requireViewById(R.id.editTextMinSpeedInputLimit)
    @JvmField val editTextMinStopTime: EditText = root.requireViewById(R.id.editTextMinStopTime)
    @JvmField val editTextMinStopTimeLimit: EditText = root.requireViewById(R.id.editTextMinStopTimeLimit)
    @JvmField val favoritesButton: Button = root.requireViewById(R.id.favoritesButton)
    /**
     * Fields typed View accept any widget class, so the layout may change the kind of view behind
     * these ids without touching this class.
     */
    @JvmField val fragmentSetPath: View = root.requireViewById(R.id.fragmentSetPath)
    @JvmField val helpButton: Button = root.requireViewById(R.id.helpButton)
    @JvmField val imagePointMarker: ImageView = root.requireViewById(R.id.imagePointMarker)
    /**
     * This is the TextInputLayout wrapper itself, not the EditText inside it; the text field is
     * reached through its getEditText or by its own id.
     */
    @JvmField val inputLayout: TextInputLayout = root.requireViewById(R.id.inputLayout)
    @JvmField val layoutDraggableContainer: View = root.requireViewById(R.id.layoutDraggableContainer)
    @JvmField val layoutSeparateInfo: View = root.requireViewById(R.id.layoutSeparateInfo)
    @JvmField val layoutSeparateRoute: View = root.requireViewById(R.id.layoutSeparateRoute)
    @JvmField val layoutSeparateSpeedOff: View = root.requireViewById(R.id.layoutSeparateSpeedOff)
    @JvmField val layoutSpeedInput: View = root.requireViewById(R.id.layoutSpeedInput)
    @JvmField val layoutStopPointSettings: View = root.requireViewById(R.id.layoutStopPointSettings)
    @JvmField val layoutStopTimeInput: View = root.requireViewById(R.id.layoutStopTimeInput)
    /**
     * Button extends TextView, so a TextView field also accepts a button in the layout, while a
     * Button field does not accept a plain TextView.
     */
    @JvmField val maxSpeedText: TextView = root.requireViewById(R.id.maxSpeedText)
    @JvmField val messageAltitudeLoadingError: TextView = root.requireViewById(R.id.messageAltitudeLoadingError)
    @JvmField val messageAltitudeLoadingProcess: TextView = root.requireViewById(R.id.messageAltitudeLoadingProcess)
    @JvmField val minSpeedText: TextView = root.requireViewById(R.id.minSpeedText)
    @JvmField val modeText: TextView = root.requireViewById(R.id.modeText)
    @JvmField val radioCommonSpeed: RadioButton = root.requireViewById(R.id.radioCommonSpeed)
    @JvmField val radioSeparateSpeed: RadioButton = root.requireViewById(R.id.radioSeparateSpeed)
    @JvmField val resetPointsButton: Button = root.requireViewById(R.id.resetPointsButton)
    @JvmField val resetSpeedButton: Button = root.requireViewById(R.id.resetSpeedButton)
    @JvmField val runButton: Button = root.requireViewById(R.id.runButton)
    @JvmField val searchButton: Button = root.requireViewById(R.id.searchButton)
    /**
     * Needs androidx.appcompat.widget.SwitchCompat or a subclass in the layout; the platform
     * android.widget.Switch is not one and would fail the cast.
     */
    @JvmField val separateSpeedSwitch: SwitchCompat = root.requireViewById(R.id.separateSpeedSwitch)
    @JvmField val settingsButton: Button = root.requireViewById(R.id.settingsButton)
    /**
     * The three Slider fields need the Material Components Slider or a subclass; a platform
     * SeekBar under these ids would fail the cast.
     */
    @JvmField val sliderSpeedDeviationInput: Slider = root.requireViewById(R.id.sliderSpeedDeviationInput)
    @JvmField val sliderSpeedInput: Slider = root.requireViewById(R.id.sliderSpeedInput)
    @JvmField val sliderStopTime: Slider = root.requireViewById(R.id.sliderStopTime)
    @JvmField val speedDeviationText: TextView = root.requireViewById(R.id.speedDeviationText)
    @JvmField val speedInputEditText: EditText = root.requireViewById(R.id.speedInputEditText)
    @JvmField val stopButton: Button = root.requireViewById(R.id.stopButton)
    @JvmField val stopPointSettingsButton: Button = root.requireViewById(R.id.stopPointSettingsButton)
    @JvmField val stopTimeInputButton: Button = root.requireViewById(R.id.stopTimeInputButton)
    @JvmField val stopTimeInputEditText: EditText = root.requireViewById(R.id.stopTimeInputEditText)
    @JvmField val stopTimeText: TextView = root.requireViewById(R.id.stopTimeText)
    @JvmField val textViewLatitude: TextView = root.requireViewById(R.id.textViewLatitude)
    @JvmField val textViewLongitude: TextView = root.requireViewById(R.id.textViewLongitude)
    @JvmField val textViewRouteSummary: TextView = root.requireViewById(R.id.textViewRouteSummary)
    @JvmField val textViewSeparateAddPoints: TextView = root.requireViewById(R.id.textViewSeparateAddPoints)
    @JvmField val textViewSeparateDistanceMessage: TextView = root.requireViewById(R.id.textViewSeparateDistanceMessage)
}

/** fragment_map: the map container (MapFragment). */
class FragmentMapBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root)

/** fragment_set_path: the route-settings panel (SetPathFragment). */
class FragmentSetPathBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root) {
    /**
     * Each id here is looked up under this binding's own root; the same id existing under another
     * layout's root does not satisfy it, and a missing one throws as in the binding above.
     */
    @JvmField val buttonAddPoint: Button = root.requireViewById(R.id.buttonAddPoint)
    @JvmField val buttonStartService: Button = root.requireViewById(R.id.buttonStartService)
    @JvmField val checkBox: CheckBox = root.requireViewById(R.id.checkBox)
    @JvmField val editTextAltitude: EditText = root.requireViewById(R.id.editTextAltitude)
    @JvmField val editTextAltitudeDeviation: EditText = root.requireViewById(R.id.editTextAltitudeDeviation)
    @JvmField val editTextInputSpeed: EditText = root.requireViewById(R.id.editTextInputSpeed)
    @JvmField val editTextParkingInEndPoint: EditText = root.requireViewById(R.id.editTextParkingInEndPoint)
    @JvmField val editTextParkingInStartPoint: EditText = root.requireViewById(R.id.editTextParkingInStartPoint)
    @JvmField val editTextSpeedDeviationInKm: EditText = root.requireViewById(R.id.editTextSpeedDeviationInKm)
    /**
     * The tableRow fields are plain View, so whether the layout builds them as TableRow or as
     * another container does not matter here.
     */
    @JvmField val tableRow10: View = root.requireViewById(R.id.tableRow10)
    @JvmField val tableRow5: View = root.requireViewById(R.id.tableRow5)
    @JvmField val tableRow6: View = root.requireViewById(R.id.tableRow6)
    @JvmField val tableRow9: View = root.requireViewById(R.id.tableRow9)
    @JvmField val tableRowErrorLoadingAltitude: View = root.requireViewById(R.id.tableRowErrorLoadingAltitude)
    @JvmField val tableRowLoadingAltitude: View = root.requireViewById(R.id.tableRowLoadingAltitude)
    @JvmField val textTripInfo: TextView = root.requireViewById(R.id.textTripInfo)
}

/** fragment_ads: the banner place (AdsFragment). */
class FragmentAdsBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root) {
    /**
     * The layout has to declare the Yandex Mobile Ads BannerAdView named in the import, or a
     * subclass of it, for this cast to pass.
     */
    @JvmField val adContainerView: BannerAdView = root.requireViewById(R.id.adContainerView)
    @JvmField val layoutAdsBackground: View = root.requireViewById(R.id.layoutAdsBackground)
}

// Layouts that DataBinderMapperImpl names and no screen uses: bindings of their root alone.
class DialogStopPointSettingsBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root)
/**
 * Like the class above, these take the inflated root and look nothing up, so their layouts'
 * contents can change without affecting construction.
 */
class FragmentCleanTestBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root)
class FragmentRunRouteBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root)
class FragmentSpeedInputBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root)
