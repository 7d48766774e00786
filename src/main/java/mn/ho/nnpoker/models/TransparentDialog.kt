/*
 * Builds a transparent, non-cancelable dialog fragment from the TransparentDialog style and the
 * dialog_transparent layout, sized to wrap its content. The size and cancel rules are applied in
 * onStart, once the dialog exists.
 */
package mn.ho.nnpoker.models

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout
import java.lang.ref.Reference
import java.lang.ref.WeakReference

import mn.ho.nnpoker.R

/**
 * Transparent non-cancelable dialog
 *
 */
class TransparentDialog : DialogFragment {

    private var reference: Reference<FragmentManager>? = null

    /**
     * The fragment framework recreates fragments through this no-argument constructor.
     */
    constructor() {}

    constructor(fm: FragmentManager) {
        // A weak reference does not keep the manager alive.
        reference = WeakReference(fm)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached.
        val dialog = AlertDialog.Builder(context!!, R.style.TransparentDialog).setView(R.layout.dialog_transparent).create();

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // This blocks both the back key and touches outside the dialog.
        isCancelable = false
        dialog!!.setCanceledOnTouchOutside(false)

        val window = dialog!!.window
        val params = window!!.attributes
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.attributes = params
    }

    fun show(fm: FragmentManager) {
        // Shows the dialog under a fixed tag.
        this.show(fm, "")
    }
}
