/*
 * Receives a billing purchase outcome: the Purchase on success, an error code otherwise.
 */
package ai.developer.minesweeper.payments

import com.android.billingclient.api.Purchase

interface PurchaseListener {
    fun onPurchaseSuccess(purchase: Purchase)
    fun onPurchaseFailed(errorCode: Int)
}
