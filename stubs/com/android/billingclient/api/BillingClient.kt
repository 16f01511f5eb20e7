// Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
// serves: only the members that BillingManager and MainApp call. There is no store on this host,
// so every purchase is answered as not paid (BILLING_UNAVAILABLE); code among the tests alone may
// set purchaseResponse to OK, and the purchase is then reported as paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Reports setup finished with OK at once, on the calling thread. The library connects to the
     * Play service and answers later, and can report a failure or a disconnect.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Answers at once with OK and, for each product asked for, details that hold only its id. The
     * library queries the store for the real details.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(
            BillingResult(BillingResponseCode.OK), params.products.map { ProductDetails(it.productId) })
    }

    /** The purchase screen's answer goes to the listener, as on a device. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The listener runs before this method returns, so purchase handling is done when the
        // caller continues. The library returns once the purchase screen is launched and reports
        // the purchase later.
        val result = BillingResult(purchaseResponse)
        val purchases = if (purchaseResponse == BillingResponseCode.OK)
            listOf(Purchase(params.productDetails.map { it.productDetails.productId })) else null
        listener.onPurchasesUpdated(result, purchases)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        var purchaseResponse = BillingResponseCode.BILLING_UNAVAILABLE

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int)

class Purchase(val products: List<String>)

class ProductDetails(val productId: String)

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetails: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
