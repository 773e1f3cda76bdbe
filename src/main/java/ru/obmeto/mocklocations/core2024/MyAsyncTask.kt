/*
 * Runs a three-stage task on coroutines. executeOnExecutor launches work on the IO dispatcher,
 * which runs onPreExecute on the main thread, then doInBackground off it, then hands the result to
 * onPostExecute back on the main thread. Subclasses override the three hooks; the defaults only
 * log.
 */
package ru.obmeto.mocklocations.core2024

import ru.obmeto.mocklocations.core2016.Logger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MyAsyncTask<T1, T2, T3> {
    protected open fun onPreExecute() {
        Logger.log("onPreExecute")
    }

    protected open fun doInBackground(vararg  params: T1): T3? {
        Logger.log("doInBackground")
        return null
    }

    protected open fun onPostExecute(result: T3?) {
        Logger.log("onPostExecute")
    }

    private suspend fun startThread(params: Array<out T1>) {
        withContext(Dispatchers.Main) {
            onPreExecute()
        }

        // This line runs on the IO dispatcher, so blocking work done here does not stall the UI
        // thread.
        val result = doInBackground(*params)

        withContext(Dispatchers.Main) {
            onPostExecute(result)
        }

    }

    fun executeOnExecutor(vararg params: T1) {
        // CoroutineExceptionHandler. It is a UncaughtException handler for coroutines
        val handler = CoroutineExceptionHandler { _, exception ->
            Logger.log("CoroutineExceptionHandler got $exception")
            throw exception
        }

        Logger.log("executeOnExecutor")

        CoroutineScope(Dispatchers.IO + handler).launch {
            startThread(params)
        }
    }
}
