/*
 * Holds one BillingClient whose calls must follow an order. start() connects and, once setup
 * succeeds, loads the product details and re-checks owned purchases; launchPurchase works only
 * after those details arrive. Flow results reach onPurchasesUpdated through the client's listener,
 * and owned purchases come back from refreshPurchases. Both paths pass each purchase to
 * handlePurchase, which waits for the server callback before consuming. release() ends the
 * connection.
 */
package com.galdatix.wanderjoy

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Buys the premium product through Google Play Billing. Each purchase goes to the server first;
 * only a purchase the server confirms is consumed, so an unconfirmed one stays owned and is
 * offered again by [refreshPurchases]. Every outcome is reported through [onStatus].
 */
class BillingManager(
    context: Context,
    private val productId: String,
    private val productType: String,
    private val consumePurchase: Boolean,
    private val confirmPurchaseOnServer: (String, String, (Boolean) -> Unit) -> Unit,
    private val onStatus: (String) -> Unit,
) : PurchasesUpdatedListener {
    /**
     * The listener is this object, so purchase-flow results arrive at onPurchasesUpdated. Pending
     * purchases are enabled for one-time products, so a purchase can arrive before it is
     * PURCHASED.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * Null until queryProductDetailsAsync answers, and set back to null if that answer holds no
     * product.
     */
    private var productDetails: ProductDetails? = null

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On failure nothing is queried, so productDetails stays null and launchPurchase
                // reports the product as unavailable.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    onStatus("Billing unavailable (code ${billingResult.responseCode})")
                    return
                }
                queryProduct()
                refreshPurchases()
            }

            // Only reports the disconnection; nothing here reconnects, so start() has to be called
            // again.
            override fun onBillingServiceDisconnected() {
                onStatus("Billing disconnected")
            }
        })
    }

    fun launchPurchase(activity: Activity) {
        // Copied to a local so the null check holds for the smart cast, since the query callback
        // can change the field.
        val details = productDetails
        if (details == null) {
            onStatus("Product not available")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .build()
        // OK here only means the purchase screen opened; the outcome arrives later at
        // onPurchasesUpdated.
        val result = client.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onStatus("Purchase not started (code ${result.responseCode})")
        }
    }

    /** Re-checks the purchases the store holds as owned, e.g. one bought while the app was away. */
    fun refreshPurchases() {
        // Returns quietly until setup has finished.
        if (!client.isReady) return
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach(::handlePurchase)
            }
        }
    }

    fun release() {
        client.endConnection()
    }

    /**
     * Any non-OK code, including the user cancelling, is reported the same way; a null list counts
     * as empty.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.orEmpty().forEach(::handlePurchase)
        } else {
            onStatus("Purchase ended unpaid (code ${billingResult.responseCode})")
        }
    }

    private fun queryProduct() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { billingResult, result ->
            productDetails = result.productDetailsList.firstOrNull()
            if (productDetails == null) {
                onStatus("Product not available (code ${billingResult.responseCode})")
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED goes to the server. A pending purchase is just reported and comes back
        // through a later update or refresh.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            onStatus("Purchase pending")
            return
        }
        onStatus("Confirming purchase...")
        // The server's answer comes back through the callback, possibly later, and the purchase
        // stays owned until it is both confirmed and consumed.
        confirmPurchaseOnServer(purchase.purchaseToken, productId) { confirmed ->
            if (!confirmed) {
                onStatus("Purchase not confirmed; it is kept for a later retry")
            } else if (consumePurchase) {
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // Consuming removes the purchase from what the store returns as owned, so
                // refreshPurchases will not hand it back again.
                client.consumeAsync(params) { consumeResult, _ ->
                    onStatus(
                        if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) "Purchase completed"
                        else "Purchase consume failed (code ${consumeResult.responseCode})"
                    )
                }
            }
        }
    }
}
