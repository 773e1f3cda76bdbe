/*
 * Shows a point's coordinates and lets the user change them by typing or by panning a map, then
 * reports the result to a listener. Every view reads and writes one LiveData position, and
 * setPosition rounds each incoming value to five decimal places and skips unchanged ones. That
 * keeps the text fields, the map camera and the labels from feeding each other endlessly. The host
 * calls bindPosition, which records the starting point, and confirming calls the listener only
 * when the position differs from it. Copy and save buttons send the current position to the
 * clipboard or to SetFavoriteActivity.
 */
package ru.obmeto.mocklocations.core2025.pointeditor

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import java.math.RoundingMode
import mapprovider.MapProvider
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.models.FavoritePoint
import ru.obmeto.mocklocations.ui.FavoritesActivity
import ru.obmeto.mocklocations.ui.SetFavoriteActivity

@SuppressLint("SetTextI18n")
class PointInfoFragment : Fragment() {
    // Интерфейс для обратного вызова, когда координаты изменены
    interface OnPointChangedListener {
        fun onPointChanged(newLatLng: LatLng)
    }

    /**
     * Single source of the shown point; it starts at 0,0 so observers have a value before
     * bindPosition runs.
     */
    private val positionData = MutableLiveData(LatLng(0.0, 0.0))
    /**
     * Rounded position from the last bindPosition; notifyPositionChanged compares against it to
     * decide whether the listener is called.
     */
    private var initialPosition = LatLng(0.0, 0.0) // Начальная позиция точки

    private var pointChangedListener: OnPointChangedListener? = null // Обработчик изменений

    // Элементы пользовательского интерфейса
    private var editPanel: LinearLayout? = null
    private var infoPanel: LinearLayout? = null
    private var latitudeText: TextView? = null
    private var longitudeText: TextView? = null
    private var latitudeInput: TextInputEditText? = null
    private var longitudeInput: TextInputEditText? = null
    private var confirmButton: Button? = null
    private var backButton: Button? = null
    private var copyButton: Button? = null
    private var saveButton: Button? = null


    private var analytics: FirebaseAnalytics? = null

    // The editor's watchers, observers and map are set up once per view
    private var editorSetUp = false

    // Получение данных о позиции
    private fun getPositionData(): LiveData<LatLng> {
        return positionData
    }

    // Показать панель редактирования
    private fun showEditPanel() {
        infoPanel?.visibility = View.GONE
        editPanel?.let { animateIn(it, 300) }
    }

    // Метод для редактирования точки
    private fun setupEditor() {
        // Each call swaps panels, hiding editPanel and fading infoPanel in. The rest runs only on
        // the first call for the current view, so repeated taps do not stack duplicate watchers,
        // observers or map attachments.
        hideEditPanel()
        infoPanel?.let { animateIn(it, 300) }
        if (editorSetUp) return
        editorSetUp = true

        getPositionData().observe(viewLifecycleOwner) { position ->
            val lat = position?.latitude
            val lng = position?.longitude
            // Comparing parsed numbers instead of strings leaves the field alone while the user
            // types an equivalent form. For example, "55.70" parses to 55.7, equals the stored
            // value and is not rewritten, so the cursor does not jump. When the values differ,
            // setText fires the watcher below, whose setPosition then sees an unchanged value and
            // stops.
            if (latitudeInput?.text?.toString()?.toDoubleOrNull() != lat) {
                latitudeInput?.setText(lat.toString())
            }
            if (longitudeInput?.text?.toString()?.toDoubleOrNull() != lng) {
                longitudeInput?.setText(lng.toString())
            }
        }

        latitudeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                val latitude: Double? = text.toDoubleOrNull()
                // Partial input such as "" or "-" gives null and is ignored, so the last valid
                // position stays. The other coordinate is taken from the current value.
                if (latitude != null) setPosition(
                    LatLng(
                        latitude,
                        getPositionData().value?.longitude ?: 0.0
                    )
                )

            }
        })

        longitudeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                val longitude: Double? = text.toDoubleOrNull()
                if (longitude != null) setPosition(
                    LatLng(
                        getPositionData().value?.latitude ?: 0.0,
                        longitude
                    )
                )

            }
        })

        // The cast throws if the host is not an AppCompatActivity, and requireView needs
        // onCreateView to have run, because the map goes into point_edit_map inside this
        // fragment's view.
        val activity = requireActivity() as AppCompatActivity
        val fragmentContainer = requireView().findViewById<View>(R.id.point_edit_map)
        val mapProvider = MapProvider(activity )
        mapProvider.attach(fragmentContainer) { mapHolder ->
            mapHolder?.let {
                mapHolder.setMyLocationEnabled(false)
                mapHolder.setCenterMarkerVisible(true)
                mapHolder.setZoom(19f)
                // The camera follows the position, and camera moves write back through
                // setPosition. Because setPosition rounds the target and ignores values equal to
                // the stored one, this two-way link settles instead of looping.
                getPositionData().observe(viewLifecycleOwner) {
                    mapHolder.moveCamera(it ?: LatLng(0.0, 0.0))
                }
                mapHolder.setOnCameraMoveListener { event -> setPosition(event.target) }
            }
        }
    }

    // Метод для анимации появления элемента
    private fun animateIn(view: View, duration: Long) {
        // Returning early for an already visible view stops a second call from replaying the fade
        // and scale.
        if (view.visibility == View.VISIBLE) return
        view.visibility = View.VISIBLE

        val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f)
        val scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.8f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.8f, 1f)

        val animatorSet = AnimatorSet().apply {
            playTogether(fadeIn, scaleXAnimator, scaleYAnimator)
            this.duration = duration
        }

        animatorSet.start()
    }

    // Установка новой позиции
    private fun setPosition(newLatLng: LatLng) {
        // BigDecimal(double) takes the exact binary value and then rounds half up to five places;
        // for example, 55.755826 becomes 55.75583. Text, map and bindPosition all pass through
        // here, so stored values have at most five decimals.
        val lat = BigDecimal(newLatLng.latitude).setScale(5, RoundingMode.HALF_UP)
            .toDouble()
        val lng = BigDecimal(newLatLng.longitude).setScale(5, RoundingMode.HALF_UP)
            .toDouble()
        // Skipping equal values means observers are not fired for repeats, which is what breaks
        // the feedback between the fields, the map and this method.
        if (getPositionData().value?.latitude != lat || getPositionData().value?.longitude != lng) {
            positionData.setValue(LatLng(lat,lng) )
        }

    }

    // Уведомление о изменении позиции
    private fun notifyPositionChanged() {
        // The listener is called only when the current position differs from the one recorded in
        // bindPosition; either way, the panels are switched back.
        if (getPositionData().value != null && getPositionData().value != initialPosition) {
            Logger.log("Позиция поменялась")
            pointChangedListener?.onPointChanged(getPositionData().value ?: LatLng(0.0, 0.0))
        }
        showEditPanel()
    }

    // Копирование текста в буфер обмена
    private fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, getText(R.string.text_copied_to_clipboard), Toast.LENGTH_SHORT)
            .show()
    }

    fun hideEditPanel() {
        editPanel?.visibility = View.GONE
    }

    // Установка позиции и обработчика изменений
    fun bindPosition(position: LatLng, listener: OnPointChangedListener) {
        // The panel shows only if onCreateView has already run, since editPanel is null before
        // then. initialPosition takes the rounded value, so confirming without edits does not
        // count as a change.
        editPanel?.let { animateIn(it, 300) }
        setPosition(position)
        initialPosition = getPositionData().value ?: LatLng(0.0, 0.0)
        pointChangedListener = listener
    }

    // Создание представления фрагмента
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_point_info, container, false)
        // A new view needs its own watchers and map, so the once-only setup in setupEditor is
        // armed again.
        editorSetUp = false

        // Инициализация пользовательского интерфейса
        editPanel = view.findViewById(R.id.edit_panel)
        infoPanel = view.findViewById(R.id.info_panel)
        latitudeText = view.findViewById(R.id.tv_latitude)
        longitudeText = view.findViewById(R.id.tv_longitude)
        latitudeInput = view.findViewById(R.id.input_latitude)
        longitudeInput = view.findViewById(R.id.input_longitude)
        confirmButton = view.findViewById(R.id.btn_confirm)
        backButton = view.findViewById(R.id.btn_back)
        copyButton = view.findViewById(R.id.btn_copy)
        saveButton = view.findViewById(R.id.btn_save_favorite)
        // Both panels start hidden; bindPosition later reveals editPanel.
        editPanel?.visibility = View.GONE
        infoPanel?.visibility = View.GONE

        // Инициализация аналитики
        analytics = FirebaseAnalytics.getInstance(requireContext())

        // Установка слушателей для интерфейса
        editPanel?.setOnClickListener {
            // Tapping editPanel opens the editing view through setupEditor.
            setupEditor()
            analytics?.logEvent("pointInfo_showPointEdit", Bundle())
        }

        // Кнопка возвращения к основной панели
        backButton?.setOnClickListener { showEditPanel() }

        // Кнопка подтверждения изменения координат
        confirmButton?.setOnClickListener {
            analytics?.logEvent("pointInfo_conformPoint", Bundle())

            notifyPositionChanged()
        }

        // Копирование координат в буфер обмена
        copyButton?.setOnClickListener {
            analytics?.logEvent("pointInfo_copyPositionToClipboard", Bundle())

            // The clipboard gets latitude and longitude separated by a space, each as the Double
            // text of the rounded value.
            val coordinates = "${getPositionData().value?.latitude} ${getPositionData().value?.longitude}"
            copyToClipboard(requireContext(), "", coordinates)
        }

        // Обработчик нажатия на кнопку "Сохранить в избранное"
        saveButton?.setOnClickListener {
            analytics?.logEvent("saveAsFavoriteButton", Bundle())

            val fileStore = Files(requireContext())
            val name = FavoritesActivity.generateFavoriteName(
                fileStore.getFavoritePoints(),
                getString(R.string.favorite_default_name)
            )
            // SetFavoriteActivity receives a new FavoritePoint for the current position with
            // edit_mode false. The name comes from the stored favorites and the default-name
            // string.
            val intent = Intent(requireActivity(), SetFavoriteActivity::class.java)
            val favoritePoint = FavoritePoint(name, getPositionData().value, 0)
            intent.putExtra(SetFavoriteActivity.FAVORITE_POINT_EXTRA, favoritePoint)
            intent.putExtra("edit_mode", false)
            startActivityForResult(intent, 4578)
        }

        // Наблюдение за изменением позиции и обновление текстовых полей с координатами
        getPositionData().observe(viewLifecycleOwner) { position ->
            latitudeText?.text = position.latitude.toString()
            longitudeText?.text = position.longitude.toString()
        }


        return view
    }


}
