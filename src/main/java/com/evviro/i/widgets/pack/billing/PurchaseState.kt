package com.evviro.i.widgets.pack.billing

/**
 * State of the donation flow that BillingManager exposes.
 */
sealed class PurchaseState {
    object Idle : PurchaseState()
    object Pending : PurchaseState()
    data class Error(val message: String) : PurchaseState()
    data class Completed(val productId: String) : PurchaseState()
}
