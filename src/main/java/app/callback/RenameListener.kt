/*
 * Declares a callback that receives a name together with a Dialog and an AppCompatEditText.
 */
package app.callback

import android.app.Dialog
import androidx.appcompat.widget.AppCompatEditText

interface RenameListener {
    fun onRenameConfirmed(name: String, dialog: Dialog, editText: AppCompatEditText)
}
