// Stand-in for Google Play Billing's client API (com.android.billingclient:billing, not on Maven
// Central), with only the members BillingManager calls. It acts as a store where the user never
// pays: it connects and finds the product, and a launched purchase ends with USER_CANCELED and no
// purchase. Only a test's own call to BillingClient.handPurchaseForTest hands it a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient internal constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * The setup callback runs at once on the caller's thread and always reports OK, and
     * onBillingServiceDisconnected is never called, whereas the Play Billing client binds to the
     * store's service and reports the result later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
        if (latest == this) latest = null
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Each requested product gets a ProductDetails, whatever its ID or type, since the Product
        // builder ignores both, unlike the real store, which returns details only for products it
        // knows.
        val found = params.productList.map { ProductDetails() }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    /** The purchase screen "opens", and the user leaves it without paying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.toList())
    }

    /**
     * Any token is answered with OK, even one that the owned list doesn't hold.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        owned.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * A builder without a listener fails here with a NullPointerException, while the real
         * builder throws IllegalArgumentException; the real builder also requires
         * enablePendingPurchases, which this stub doesn't check.
         */
        fun build() = BillingClient(listener!!).also { latest = it }
    }

    companion object {
        private var latest: BillingClient? = null

        /** Purchases the store holds as owned (until consumed); only handPurchaseForTest adds one. */
        @JvmStatic
        val owned = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test hook, never called by main code: the newest client is told that [purchase] was bought. */
        @JvmStatic
        fun handPurchaseForTest(purchase: Purchase) {
            owned += purchase
            latest?.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
    }
}

class BillingResult internal constructor(val responseCode: Int)

class Purchase(val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails internal constructor()

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class PendingPurchasesParams internal constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams internal constructor(val productList: List<Product>) {
    class Product internal constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this
            fun setProductType(productType: String) = this
            fun build() = Product()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams internal constructor() {
    class ProductDetailsParams internal constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams internal constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams internal constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
