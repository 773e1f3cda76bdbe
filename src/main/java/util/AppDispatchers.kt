/*
 * One place for coroutine dispatchers, readable from Java as static fields and methods: Main for
 * UI work and Default for computation.
 */
package util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The app's coroutine dispatchers; main(), dispatcher() and getDispatcher() all give Main. */
object AppDispatchers {
    @JvmField
    val Main: CoroutineDispatcher = Dispatchers.Main

    /** Background work; not for views or maps. */
    @JvmField
    val computation: CoroutineDispatcher = Dispatchers.Default

    @JvmStatic
    fun main(): CoroutineDispatcher = Main

    @JvmStatic
    fun dispatcher(): CoroutineDispatcher = Main

    @JvmStatic
    fun getDispatcher(): CoroutineDispatcher = Main
}
