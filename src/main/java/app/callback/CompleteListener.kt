/*
 * Declares a single callback, onComplete, which takes no arguments.
 */
package app.callback

interface CompleteListener {

    fun onComplete()
}
