/*
 * Sells four one-time donation products through the Google Play Billing library and exposes the
 * results as two StateFlows. Building the object creates the billing client and starts connecting.
 * A successful connection triggers a product query that fills productsMap. makeDonation depends on
 * that map being loaded, because it launches the purchase flow only for products already in it.
 * Purchase results come back through the listener, are acknowledged, and are published in
 * purchaseState as Completed or Error.
 */
package com.evviro.i.widgets.pack.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context is handed to the billing client builder, and the connection starts as soon as the
 * constructor runs.
 */
class BillingManager(private val context: Context) {
    
    companion object {
        private const val TAG = "BillingManager"
        
        // Fallback prices
        const val DEFAULT_COFFEE_PRICE = "$1.99"
        const val DEFAULT_LUNCH_PRICE = "$4.99"
        const val DEFAULT_DINNER_PRICE = "$9.99"
        const val DEFAULT_PREMIUM_PRICE = "$19.99"
        
        // Product IDs
        const val DONATION_COFFEE = "donation_coffee"
        const val DONATION_LUNCH = "donation_lunch"
        const val DONATION_DINNER = "donation_dinner"
        const val DONATION_PREMIUM = "donation_premium"
        
        // Helper function to get formatted price
        fun getFormattedPrice(productDetails: ProductDetails?): String {
            // Returns an empty string when the details are null, have no one-time offer, or throw.
            // Unlike the instance overload below, it has no price constants to fall back on.
            return try {
                productDetails?.getOneTimePurchaseOfferDetails()?.formattedPrice ?: ""
            } catch (e: Exception) {
                Log.e(TAG, "Error getting formatted price", e)
                ""
            }
        }
        
        /**
         * Every ID in this list is queried as an in-app product. An ID missing from the list never
         * reaches productsMap, so it cannot be bought.
         */
        val DONATION_SKUS = listOf(
            DONATION_COFFEE,
            DONATION_LUNCH,
            DONATION_DINNER,
            DONATION_PREMIUM
        )
    }
    
    // Single billing client instance
    private lateinit var billingClient: BillingClient
    
    // Product details map
    private val _productsMap = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())
    /**
     * Keyed by product ID. It stays empty until a product query succeeds, and each successful
     * query replaces the whole map.
     */
    val productsMap: StateFlow<Map<String, ProductDetails>> = _productsMap.asStateFlow()
    
    // Purchase state
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    /**
     * Starts as Idle. Within this class, only makeDonation, acknowledgePurchase and the failure
     * paths change it.
     */
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()
    
    // Purchase listener
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            // Only the OK code is handled here. Any other code, such as a cancelled purchase,
            // leaves purchaseState as it was.
            BillingResponseCode.OK -> {
                // Purchases may be null even on success
                purchases?.let { purchaseList ->
                    for (purchase in purchaseList) {
                        // Each purchase in the list is acknowledged separately. Acknowledgements
                        // finish asynchronously, so when several arrive, the last one to finish
                        // sets the final state.
                        acknowledgePurchase(purchase)
                    }
                }
            }
        }
    }
    
    init {
        // Runs during construction, so billing setup starts as soon as a BillingManager exists.
        setupBillingClient()
    }
    
    private fun setupBillingClient() {
        // Build the billing client using the PurchasesUpdatedListener
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        
        // Initialize the connection
        connectToGooglePlay()
    }
    
    private fun connectToGooglePlay() {
        // startConnection returns immediately, and the outcome arrives later in one of the two
        // callbacks below.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On success, the product query starts right away, so productsMap fills without
                // any call from outside.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    Log.d(TAG, "Billing client connected")
                    // Query products immediately after connection
                    queryProductDetails()
                } else {
                    Log.e(TAG, "Billing client connection failed: ${billingResult.responseCode}")
                    // The response code is only logged, while the published error carries the
                    // library's debug message.
                    _purchaseState.value = PurchaseState.Error("Billing service setup failed: ${billingResult.debugMessage}")
                }
            }
            
            // Reconnects at once, with no delay and no limit on the number of attempts.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing client disconnected")
                // Reconnect immediately
                connectToGooglePlay()
            }
        })
    }
    
    // Query product details for our donation items
    fun queryProductDetails() {
        // Returns without changing any state when the client is not connected. The setup callback
        // calls this method again once the connection succeeds.
        if (!billingClient.isReady) {
            Log.e(TAG, "Billing client not ready")
            return
        }
        
        // Build the query parameters
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                DONATION_SKUS.map { skuId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            )
            .build()
        
        // Launch query in coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // queryProductDetails is the suspending extension from the billing Kotlin library. It
            // runs in a new IO scope that is not tied to any lifecycle.
            try {
                val result = billingClient.queryProductDetails(params)
                
                if (result.billingResult.responseCode == BillingResponseCode.OK) {
                    // A null list becomes an empty map. associateBy keys the map by productId, so
                    // a duplicate ID keeps the last entry.
                    val productDetailsList = result.productDetailsList
                    // Handle potential null
                    val productsMap = productDetailsList?.let { products ->
                        products.associateBy { it.productId }
                    } ?: emptyMap()
                    
                    // Update state on main thread
                    withContext(Dispatchers.Main) {
                        // The StateFlow is updated on the Main dispatcher, so collectors on the UI
                        // thread see the new map there.
                        _productsMap.value = productsMap
                        
                        if (productsMap.isNotEmpty()) {
                            Log.d(TAG, "Products loaded: ${productsMap.keys}")
                        } else {
                            Log.w(TAG, "No products found")
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to query product details: ${result.billingResult.debugMessage}")
                    withContext(Dispatchers.Main) {
                        // A failed query does not touch productsMap, so any earlier map stays in
                        // place.
                        _purchaseState.value = PurchaseState.Error(
                            "Failed to get products: ${result.billingResult.debugMessage}"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error querying product details", e)
                withContext(Dispatchers.Main) {
                    _purchaseState.value = PurchaseState.Error("Error: ${e.message}")
                }
            }
        }
    }
    
    // Launch the billing flow for a specific product
    fun makeDonation(activity: Activity, productId: String) {
        // Reads the current snapshot of the map. If this is called before the product query has
        // finished, the lookup finds nothing and the Error branch runs.
        val productDetails = _productsMap.value[productId]
        
        if (productDetails == null) {
            Log.e(TAG, "Product not found: $productId")
            _purchaseState.value = PurchaseState.Error("Product not available")
            // Before the flow launches, purchaseState moves to Pending. It changes again only when
            // the listener or an error sets a new value.
            return
        }
        
        // Set state to pending
        _purchaseState.value = PurchaseState.Pending
        
        // Product details params
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
        
        // Build the final product details params
        val productDetailsParamsList = listOf(productDetailsParams.build())
        
        // Build the billing flow params
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        
        // Launch the purchase flow
        val result = billingClient.launchBillingFlow(activity, billingFlowParams)
        
        // Handle errors
        if (result.responseCode != BillingResponseCode.OK) {
            // An OK response only means the purchase sheet was shown. The actual outcome arrives
            // through purchasesUpdatedListener.
            Log.e(TAG, "Billing flow failed: ${result.debugMessage}")
            _purchaseState.value = PurchaseState.Error("Billing flow failed: ${result.debugMessage}")
        }
    }
    
    // Acknowledge purchase
    private fun acknowledgePurchase(purchase: Purchase) {
        // Only PURCHASED purchases are handled. A purchase in the pending state is skipped and
        // leaves purchaseState unchanged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // An already acknowledged purchase is reported as Completed without another
            // acknowledge call. It uses the first product ID, or an empty string if there is none.
            if (purchase.isAcknowledged) {
                _purchaseState.value = PurchaseState.Completed(purchase.products.firstOrNull() ?: "")
                return
            }
            
            // The purchase token identifies which purchase is being acknowledged.
            val token = purchase.purchaseToken
            
            // Build acknowledgement params
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build()
            
            // Launch acknowledgement in coroutine
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A suspending call made on IO. The result is then handled on Main so the
                    // StateFlow update happens there.
                    val ackResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                    
                    withContext(Dispatchers.Main) {
                        if (ackResult.responseCode == BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase acknowledged: ${purchase.products}")
                            // Completed carries only the first product ID, because each donation
                            // flow launches a single product.
                            _purchaseState.value = PurchaseState.Completed(purchase.products.firstOrNull() ?: "")
                        } else {
                            Log.e(TAG, "Failed to acknowledge purchase: ${ackResult.debugMessage}")
                            _purchaseState.value = PurchaseState.Error(
                                "Failed to acknowledge purchase: ${ackResult.debugMessage}"

                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error acknowledging purchase", e)
                    
                    withContext(Dispatchers.Main) {
                        _purchaseState.value = PurchaseState.Error("Error acknowledging purchase: ${e.message}")
                    }
                }
            }
        }
    }
    
    // Get formatted price string for a product
    fun getFormattedPrice(productId: String): String {
        // Prefers the store's formatted price for this ID. For example, if the product query has
        // not completed, the map lookup yields null and DONATION_LUNCH falls through to return
        // "$4.99".
        try {
            val professionalPrice = _productsMap.value[productId]?.let { product ->
                product.oneTimePurchaseOfferDetails?.formattedPrice
            }
            
            if (professionalPrice != null) {
                return professionalPrice
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting price for $productId", e)
        }
        
        // Fallback to constants
        return when (productId) {
            // These constants are used only when the store price is missing or lookup failed. An
            // ID outside the four donation products gets an empty string.
            DONATION_COFFEE -> DEFAULT_COFFEE_PRICE
            DONATION_LUNCH -> DEFAULT_LUNCH_PRICE
            DONATION_DINNER -> DEFAULT_DINNER_PRICE
            DONATION_PREMIUM -> DEFAULT_PREMIUM_PRICE
            else -> ""
        }
    }
}
