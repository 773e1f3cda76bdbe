/*
 * Wraps the Play Billing client as one process-wide instance that connects, loads product details
 * and existing in-app purchases, and publishes the results through LiveData and listeners. connect
 * builds the client and starts the connection. When setup succeeds, onBillingSetupFinished queries
 * details for every product id and the owned purchases. Loaded details go into productDetailsLive,
 * whose mediator exposes only donation products and may preselect one. Purchases reach
 * processPurchases, which acknowledges the full-version purchase and checks its token with
 * PurchaseTokenValidator before reporting through purchaseResult and PurchaseListener; donation
 * purchases are consumed and flagged in donationPurchased, and failures set purchaseFailed.
 */
package ru.obmeto.mocklocations.core2016

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.MediatorLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Repository for managing Google Play billing state and operations.
 * Singleton pattern ensures single instance across app lifecycle.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener,
    BillingClientStateListener,
    ConsumeResponseListener {

    companion object {
        @Volatile
        private var INSTANCE: BillingRepository? = null

        /**
         * Double-checked locking: the volatile field is read once without a lock and again under
         * it, so concurrent first calls create one instance; the application passed on later calls
         * is ignored.
         */
        fun getInstance(application: Application): BillingRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(application).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Holds the unfiltered list as loaded; outside code reads it only through productDetails.
     */
    private val productDetailsLive = MutableLiveData<MutableList<ProductDetails>>()
    private val selectedProductLive = MutableLiveData<ProductDetails>()
    private val donationPurchasedLive = MutableLiveData<Boolean>()
    private val purchaseFailedLive = MutableLiveData<Boolean>()

    val selectedProduct: MutableLiveData<ProductDetails> get() = selectedProductLive
    /**
     * The mediator recomputes on each change of productDetailsLive, so observers see only the
     * filtered donation list; filterProducts may also set the selection as a side effect.
     */
    val productDetails: LiveData<MutableList<ProductDetails>> =
        MediatorLiveData<MutableList<ProductDetails>>().apply { addSource(productDetailsLive) { value = filterProducts(it) } }
    val donationPurchased: MutableLiveData<Boolean> get() = donationPurchasedLive
    val purchaseFailed: MutableLiveData<Boolean> get() = purchaseFailedLive

    /**
     * processPurchases writes this with value rather than postValue, which LiveData allows only on
     * the main thread.
     */
    val purchaseResult= MutableLiveData<Purchase?>()

    private val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { }

    /**
     * Holds a single listener; setPurchaseListener replaces any earlier one.
     */
    private var purchaseListener: PurchaseListener? = null

    interface PurchaseListener {
        fun onPurchaseResult(success: Boolean, purchase: Purchase?)
    }

    interface CurrencyListener {
        fun onCurrencyReceived(currencyType: String)
    }

    /**
     * Each listener is called in insertion order whenever a non-empty details load yields a
     * currency code.
     */
    private val currencyListeners = mutableListOf<CurrencyListener>()

    fun addCurrencyListener(listener: CurrencyListener) {
        currencyListeners.add(listener)
    }

    /**
     * Assigned only in initBillingClient, so any use before connect() fails on the uninitialised
     * lateinit.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only by connect(activity), and processPurchases reads it for every full-version
     * purchase, so that overload must run before purchases arrive.
     */
    private lateinit var purchaseTokenValidator: PurchaseTokenValidator

    /**
     * Full-version product from the last non-empty details load; null until one arrives, in which
     * case launchBillingFlowForPending does nothing.
     */
    private var pendingProductDetails: ProductDetails? = null

    fun setSelectedProduct(productDetails: ProductDetails) {
        // postValue may be called from any thread, but the value lands later on the main thread,
        // so selectedProductLive.value can still be the old product right after this call.
        selectedProductLive.postValue(productDetails)
    }

    fun markPurchaseFailed() {
        purchaseFailedLive.postValue(true)
    }

    fun clearPurchaseFailed() {
        purchaseFailedLive.postValue(false)
    }

    fun setPurchaseListener(listener: PurchaseListener) {
        this.purchaseListener = listener
    }





    /**
     * Every call builds a new client that replaces the previous one; this repository is both
     * purchase listener and state listener, so setup ends in onBillingSetupFinished.
     */
    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        connectIfNeeded()
    }

    fun connect() {
        initBillingClient()
    }

    fun connect(activity: Activity) {
        purchaseTokenValidator = PurchaseTokenValidator(activity)
        connect()
    }

    /**
     * Returns true when a connection attempt was started and false when the client is already
     * ready; its caller ignores the result.
     */
    private fun connectIfNeeded(): Boolean {
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Builds one Product entry per id, all with the same type; the callback ignores the response
     * code and passes the list straight to onProductDetailsLoaded.
     */
    private fun queryProductDetails(productType: String, productIds: List<String>) {
        val productList = productIds.map {
            Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        RetryPolicies.executeWithRetry(billingClient, this) {
            billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
                onProductDetailsLoaded(productDetailsList)
            }
        }
    }

    private fun queryInappPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { _, purchases ->
            handlePurchases(purchases)
        }
    }

    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        // The flow is launched with one product only, through RetryPolicies.executeWithRetry like
        // the details query.
        RetryPolicies.executeWithRetry(billingClient, this) { billingClient.launchBillingFlow(activity, flowParams) }
    }

    fun launchBillingFlowForSelected(activity: Activity) {
        // Reads the current value, so a product just posted by setSelectedProduct may not be seen
        // yet; a null selection launches nothing.
        selectedProductLive.value?.let { launchBillingFlow(activity, it) }
    }

    fun launchBillingFlowForPending(activity: Activity) {
        pendingProductDetails?.let { launchBillingFlow(activity, it) }
    }

    private fun handlePurchases(purchases: MutableList<Purchase>) {
        processPurchases(purchases)
    }

    /**
     * The first full-version purchase in PURCHASED state decides the result and ends the loop, and
     * other states such as pending are skipped. Example: for [donation, full pending, full
     * purchased] the third entry is acknowledged and its token checked; if allowed, purchaseResult
     * and the listener get it with true, otherwise purchaseFailed is set and the listener gets
     * false. With no such entry, including an empty list, the listener gets false and null.
     */
    private fun processPurchases(purchases: List<Purchase>): Boolean {
        for (purchase in purchases) {
            if (purchase.products.contains("ru.obmeto.full_version_app")) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                acknowledgePurchase(purchase)
                if (purchaseTokenValidator.isTokenAllowed(purchase)) {
                    // Emit purchase result
                    purchaseResult.value = purchase
                    purchaseListener?.onPurchaseResult(true, purchase)
                    return true
                } else {
                    markPurchaseFailed()
                    purchaseListener?.onPurchaseResult(false, purchase)
                    return false
                }
            }
        }
        purchaseListener?.onPurchaseResult(false, null)
        return false
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Acknowledges only purchased, not yet acknowledged entries, in GlobalScope on the IO
        // dispatcher, so the work is not bound to any lifecycle and the empty response listener
        // drops the result.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            kotlinx.coroutines.GlobalScope.launch {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                withContext(Dispatchers.IO) { billingClient.acknowledgePurchase(params.build(), acknowledgePurchaseResponseListener) }
            }
        }
    }

    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        kotlinx.coroutines.GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // Consumes only if the client is ready at that moment; otherwise the purchase
                // stays unconsumed and nothing here tries again.
                if (billingClient.isReady) billingClient.consumeAsync(consumeParams, this@BillingRepository)
            }
        }
    }

    private fun processDonationPurchases(purchases: List<Purchase>) {
        // The full version is checked only when it is in the list, so a donation alone does not
        // report "not full". Donations are then consumed so the same product can be bought again.
        if (purchases.any { it.products.contains("ru.obmeto.full_version_app") }) processPurchases(purchases)
        // Each donation entry is consumed and posts true separately, so with two donations in one
        // update observers may see only the last post.
        for (purchase in purchases) {
            if (ProductIds.donationProductIds().any { purchase.products.contains(it) }) {
                consumePurchase(purchase)
                donationPurchasedLive.postValue(true)
            }
        }
    }

    private fun onProductDetailsLoaded(productDetails: MutableList<ProductDetails>) {
        // An empty result is ignored, keeping the earlier details and pending product; the
        // currency comes from the first product whose one-time offer has a code.
        if (productDetails.isNotEmpty()) {
            productDetailsLive.value = productDetails
            pendingProductDetails = findFullVersionProduct(productDetails)
            productDetails.firstNotNullOfOrNull { it.oneTimePurchaseOfferDetails?.priceCurrencyCode }
                ?.let { currency -> currencyListeners.forEach { it.onCurrencyReceived(currency) } }
        }
    }

    fun clearDonationPurchased() {
        // Posts null rather than false, so observers must treat null as "no new donation".
        donationPurchasedLive.postValue(null)
    }

    /**
     * Product IDs management
     */
    private object ProductIds {
        private val donationIds = listOf(
            "ru.obmeto.mocklocations.donate.1",
            "ru.obmeto.mocklocations.donate.2",
            "ru.obmeto.mocklocations.donate.3",
            "ru.obmeto.mocklocations.donate.4"
        )

        /**
         * Four donation ids plus the full version, all queried as INAPP products at setup.
         */
        private val allIds = donationIds + "ru.obmeto.full_version_app"

        fun donationProductIds(): List<String> = donationIds

        fun allProductIds(): List<String> = allIds
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // User cancellation and every other error both mark the purchase failed; an OK result with
        // null purchases also falls into the last branch.
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                processDonationPurchases(purchases)
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                markPurchaseFailed()
            }
            else -> {
                markPurchaseFailed()
            }
        }
    }

    override fun onBillingSetupFinished(responseCode: BillingResult) {
        // On success, resets the RetryPolicies attempts before the details and purchase queries
        // are started; any other result does nothing.
        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
            RetryPolicies.resetAttempts()
            queryProductDetails(BillingClient.ProductType.INAPP, ProductIds.allProductIds())
            RetryPolicies.executeWithRetry(billingClient, this) { queryInappPurchases() }
        }
    }

    override fun onBillingServiceDisconnected() {

    }

    // Keeps only donation products, sorted by price, and preselects one if nothing is selected yet
    private fun filterProducts(products: MutableList<ProductDetails>?): MutableList<ProductDetails> {
        val filteredProducts = mutableListOf<ProductDetails>()
        for (product in products ?: emptyList<ProductDetails>()) {
            if (ProductIds.donationProductIds().contains(product.productId)) {
                filteredProducts.add(product)
            }
        }
        if (filteredProducts.size > 1) {
            // Sorts in ascending order of priceAmountMicros; a product without a one-time offer
            // has a null key, which compareBy places first.
            filteredProducts.sortWith(compareBy { it.oneTimePurchaseOfferDetails?.priceAmountMicros })
        }
        if (selectedProductLive.value == null && filteredProducts.isNotEmpty()) {
            // Picks index 1, the second-cheapest, when there are two or more products, otherwise
            // the only one; for prices 1, 3 and 5 the product priced 3 is selected.
            setSelectedProduct(filteredProducts.getOrElse(1) { filteredProducts[0] })
        }
        return filteredProducts
    }

    private fun findFullVersionProduct(products: MutableList<ProductDetails>?): ProductDetails? {
        // Returns the first product with the full-version id, or null when the list is null or has
        // no match.
        return products?.filter { it.productId == "ru.obmeto.full_version_app" }?.firstOrNull()
    }

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
    }
}
