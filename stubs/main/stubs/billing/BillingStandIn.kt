// Stand-in for the store's billing service behind BaseActivity.startPurchase. There is no store
// here: every purchase and every query answers unpaid and not pending. Only a test's own call may
// set `paid` or `pending`.
package stubs.billing

object BillingStandIn {
    @JvmStatic
    var paid = false

    @JvmStatic
    var pending = false

    /** Whether the product is owned (true only when a test has set paid). */
    fun isPurchased(productId: String): Boolean = paid

    /** Whether a purchase of the product waits for payment (true only when a test has set pending). */
    fun isPending(productId: String): Boolean = pending

    /** Asks to buy the product; answers (purchased, pending) on the caller's thread. */
    fun purchase(productId: String, onResult: (Boolean, Boolean) -> Unit) = onResult(paid, pending)
}
