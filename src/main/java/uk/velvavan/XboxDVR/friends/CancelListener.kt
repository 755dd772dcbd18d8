package uk.velvavan.XboxDVR.friends

import android.content.DialogInterface

/**
 * Stateless, so one shared instance works for any Cancel button.
 */
internal object CancelListener : DialogInterface.OnClickListener {

    // Nothing to do; the dialog dismisses itself.
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
