/*
 * Hosts the Compose UI and connects a BillingManager to MainViewModel. Billing status text becomes
 * both the UI status message and a debug log line, and purchase confirmation is passed to the view
 * model. Billing is started in onCreate, refreshed on every onStart and released in onDestroy. The
 * VPN is disconnected only when the activity is finishing.
 */
package com.galdatix.wanderjoy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.galdatix.wanderjoy.ui.theme.WanderjoyTheme

class MainActivity : ComponentActivity() {
    /**
     * ViewModelProvider hands back the same view model across configuration changes, so billing
     * callbacks keep reaching live state.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(this).get(MainViewModel::class.java)
    }

    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = BillingManager(
            context = applicationContext,
            productId = PREMIUM_PRODUCT_ID,
            productType = PREMIUM_PRODUCT_TYPE,
            consumePurchase = CONSUME_PREMIUM_PURCHASE,
            confirmPurchaseOnServer = { token, productId, done ->
                viewModel.confirmPurchase(token, productId, done)
            },
            onStatus = { message ->
                viewModel.setStatusMessage(message)
                viewModel.logDebug("I", "Billing: $message")
            }
        )
        billingManager.start()
        setContent {
            WanderjoyTheme(false) {
                AppUi(
                    viewModel = viewModel,
                    onBuySubscription = { billingManager.launchPurchase(this) }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs each time the activity returns to the foreground, not only at creation.
        billingManager.refreshPurchases()
    }

    override fun onStop() {
        super.onStop()
        // isFinishing is false for rotation or simply leaving the app, so the VPN stays connected
        // in those cases.
        if (isFinishing) {
            viewModel.logDebug("I", "Activity finishing -> disconnect VPN")
            viewModel.disconnect(applicationContext)
        }
    }

    override fun onDestroy() {
        // On a real exit, disconnect can run twice, once from onStop and once here.
        if (isFinishing) {
            viewModel.logDebug("I", "Activity destroyed (finishing) -> disconnect VPN")
            viewModel.disconnect(applicationContext)
        }
        billingManager.release()
        super.onDestroy()
    }

    private companion object {
        const val PREMIUM_PRODUCT_ID = "wj_30days_099"
        const val PREMIUM_PRODUCT_TYPE = "inapp"
        const val CONSUME_PREMIUM_PURCHASE = true
    }
}
