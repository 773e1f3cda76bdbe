/*
 * Registers a broadcast receiver on any API level. On Android O (API 26) and later it uses the
 * overload that takes the flags int. Earlier versions use the two-argument overload, and the flags
 * are ignored there.
 */
package ru.obmeto.mocklocations.core2024

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import kotlin.jvm.JvmStatic

class BroadcastHelper {
    companion object {
        @JvmStatic
        fun registerReceiver(
            ct: Context,
            broadcastReceiver: BroadcastReceiver,
            intentFilter: IntentFilter,
            receiverNotExported:Int
        ) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ct.registerReceiver(
                    broadcastReceiver,
                    intentFilter,
                    receiverNotExported
                )
            } else {
                ct.registerReceiver(
                    broadcastReceiver,
                    intentFilter
                )
            }
        }

    }

}
