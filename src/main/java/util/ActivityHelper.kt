package util

import android.app.Activity

/** Helper bound to one screen; PreloadActivity creates it lazily and calls nothing on it. */
class ActivityHelper(private val activity: Activity)
