/*
 * Wraps the Play Billing client so that one call buys one in-app product. startPurchaseFlow
 * connects, looks up the product's details and launches the purchase screen, and reports a non-OK
 * response code to the purchase listener at whichever step fails. The purchase screen's outcome
 * arrives later through onPurchasesUpdated, because the client was built with this object as its
 * listener. There, each purchase in an OK result goes to onPurchaseSuccess. One client is built
 * with the object and used by every call, and each startPurchaseFlow opens its own connection
 * first.
 */
package unnamed

import ai.developer.minesweeper.payments.PurchaseListener
import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * The app's wrapper over the Play Billing client: starts the purchase of one product and hands
 * each completed purchase, or the failure's response code, to the purchase listener.
 */
class BillingManager(
    private val context: Context,
    private val purchaseListener: PurchaseListener
) : PurchasesUpdatedListener {

    /**
     * Registering this object as the listener is what routes purchase results into
     * onPurchasesUpdated rather than into the callbacks below.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    fun startPurchaseFlow(activity: Activity, productId: String) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed connection ends the flow here with the setup's own code, so no product
                // query is made.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    purchaseListener.onPurchaseFailed(billingResult.responseCode)
                    return
                }
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                // Only the first returned product is bought. An empty list is reported as a
                // failure carrying the query's response code, whatever that code is.
                billingClient.queryProductDetailsAsync(params) { result, productDetails ->
                    if (productDetails.isEmpty()) {
                        purchaseListener.onPurchaseFailed(result.responseCode)
                    } else {
                        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails[0]).build()
                        )).build()
                        val launch = billingClient.launchBillingFlow(activity, flowParams)
                        // Only a failed launch is reported here. A launch that succeeds reports
                        // its outcome later through onPurchasesUpdated.
                        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                            purchaseListener.onPurchaseFailed(launch.responseCode)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A null list under OK is treated like any non-OK code, such as a cancelled purchase, and
        // is passed on as a failure with the result's code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchaseListener.onPurchaseSuccess(it) }
        } else {
            purchaseListener.onPurchaseFailed(billingResult.responseCode)
        }
    }
}
