/*
 * Shows the transparent dialog fragment from a started activity and checks it: the dialog is
 * showing, cannot be cancelled by back or by an outside touch, and its window wraps its content.
 */
package mn.ho.nnpoker.models

import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransparentDialogTest {
    @Test
    fun showsAWrappedDialogThatCannotBeCancelled() {
        // A set-up activity supplies the fragment manager that both constructs and shows the
        // dialog.
        val fragments = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager
        val loading = TransparentDialog(fragments)
        loading.show(fragments)
        // Pending transactions run now, so the dialog exists before it is checked.
        fragments.executePendingTransactions()
        val dialog = loading.dialog!!
        assertTrue(dialog.isShowing)
        assertFalse(loading.isCancelable)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT to ViewGroup.LayoutParams.WRAP_CONTENT,
            dialog.window!!.attributes.run { width to height })
    }
}
