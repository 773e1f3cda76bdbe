/*
 * Serves layout-inflater lookups with one inflater that is cloned into this context and carries
 * the subclass's Factory2, and passes every other system-service lookup on to the base context.
 * The inflater is built on first request, under a lock taken only while none exists yet.
 */
package app.inflater

import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import androidx.core.view.LayoutInflaterCompat

abstract class InflaterContextWrapper(baseContext: Context) : ContextWrapper(baseContext) {
    private var inflater: LayoutInflater? = null

    private val layoutInflater: LayoutInflater
        get() {
            val current: LayoutInflater? = inflater
            if (current != null) {
                return current
            }
            // Reads the field again under the lock, so two threads that both saw null still create
            // only one inflater.
            synchronized(this) {
                var created: LayoutInflater? = inflater
                if (created == null) {
                    created = LayoutInflater.from(getBaseContext())
                        .cloneInContext(this@InflaterContextWrapper)
                    // The factory is attached before the inflater is stored, so no caller gets an
                    // inflater without it.
                    LayoutInflaterCompat.setFactory2(created, factory)
                    inflater = created
                }
                return created
            }
        }

    /**
     * Read once, when the first inflater is built; later changes are not applied to it.
     */
    abstract val factory: LayoutInflater.Factory2

    override fun getSystemService(name: String): Any? {
        return if ("layout_inflater" == name)
            layoutInflater

        else
            getBaseContext().getSystemService(name)
    }
}
