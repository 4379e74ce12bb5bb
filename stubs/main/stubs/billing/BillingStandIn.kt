// Stand-in for the store's billing service behind BaseActivity.startPurchase. There is no store
// here: every purchase and every query answers unpaid. Only a test's own call may set `paid`.
package stubs.billing

object BillingStandIn {
    @JvmStatic
    var paid = false

    /** Whether the product is owned (true only when a test has set paid). */
    fun isPurchased(productId: String): Boolean = paid

    /** Asks to buy the product; answers (purchased, pending) on the caller's thread. */
    fun purchase(productId: String, onResult: (Boolean, Boolean) -> Unit) = onResult(paid, false)
}
