/*
 * A service that can be both started and bound. Each start command starts a ServiceCore, and only
 * the first one also launches a background thread that logs an incrementing counter once a second.
 * onDestroy interrupts that thread. Binding returns a LocalBinder that has no members of its own.
 * Because onUnbind returns true, the system calls onRebind when clients bind again.
 */
package ru.obmeto.mocklocations

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.concurrent.atomic.AtomicLong
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.core2016.ServiceCore

class ServMD : Service(){
    inner class LocalBinder : Binder()

    /**
     * Lazy, so a ServiceCore is built only on the first start command, from the application
     * context and this service; a service that is only bound never creates one.
     */
    private val core: ServiceCore by lazy { createCore() }

    private fun createCore(): ServiceCore {
        return ServiceCore(applicationContext, this@ServMD)
    }

    /**
     * Only the loop thread increments this.
     */
    private val counter = AtomicLong(0)
    /**
     * Set by the first onStartCommand; the null check there limits each service instance to one
     * loop thread.
     */
    private var loopThread: Thread? = null
    /**
     * Runs on the caller's thread. The loop has no exit condition, so an interrupt during sleep is
     * the only way it ends.
     */
    private fun startLoopThread() {
        try {
            while (true) {
                Logger.log("Цикл в потоке... counter = ${counter.incrementAndGet()}")
                Thread.sleep(1000)
            }
        } catch (e: InterruptedException) {
            // onDestroy interrupts the thread, which ends the loop.
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        Logger.log("onBind ServMD")
        return localBinder
    }
    override fun onCreate() {
        Logger.log("onCreate ServMD")
        super.onCreate()
    }
    override fun onDestroy() {
        Logger.log("onDestroy ServMD")
        loopThread?.interrupt()
        super.onDestroy()

    }
    override fun onRebind(intent: Intent?) {
        Logger.log("onRebind ServMD")
        super.onRebind(intent)
    }

    /**
     * Each start command calls core.start(); the first one launches the loop thread, which runs
     * until onDestroy.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("onStartCommand ServMD")
        core.start()
        if (loopThread == null) {
            loopThread = Thread {
                startLoopThread()
            }.also { it.start() }
        }
        // The superclass result controls whether the system restarts the service after killing it.
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onTimeout(startId: Int) {
        Logger.log("onTimeout ServMD")
        super.onTimeout(startId)
    }
    override fun onUnbind(intent: Intent?): Boolean {
        Logger.log("onUnbind ServMD")
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true
    }

    /**
     * Created when the service is constructed, so it exists before any onBind call.
     */
    private val localBinder : LocalBinder =  LocalBinder()

}
