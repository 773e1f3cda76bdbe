package ru.obmeto.mocklocations.core2016

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

internal object RetryPolicies {
    private val maxRetries = 5
    // Счетчик текущей попытки переподключения.
    private var attempts = AtomicInteger(1)
    private val initialDelayMillis = 500
    // Задержка перед выполнением задачи, если клиент не готов (мс).
    private val retryDelayMillis = 2000L

    // Сбрасывает счетчик попыток.
    fun resetAttempts() {
        attempts.set(1)
    }

    // Если billing клиент не готов, запускает подключение и ждет
    // перед выполнением задачи.
    fun executeWithRetry(billingClient: BillingClient, listener: BillingRepository, task: () -> Unit) {
        // Each call creates a new Main-thread scope that nothing cancels.
        CoroutineScope(Job() + Dispatchers.Main).launch {
            if (!billingClient.isReady) {
                billingClient.startConnection(listener)
                // Ожидаем, пока клиент подключится, перед выполнением задачи.
                delay(retryDelayMillis)
            }
            task()
        }
    }
}
