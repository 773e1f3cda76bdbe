/*
 * Callback is a fun interface, so a lambda can implement it.
 */
package events

/** Something that reports one event when it is done (a tutorial dialog). */
interface EventSource {
    fun interface Callback {
        fun onEvent()
    }
}
