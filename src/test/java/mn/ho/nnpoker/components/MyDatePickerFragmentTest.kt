/*
 * Checks, under Robolectric, that the date picker fragment opens a dialog set to the current year
 * and, once a date is confirmed with the positive button, reports that date in a toast.
 */
package mn.ho.nnpoker.components

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity
import mn.ho.nnpoker.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MyDatePickerFragmentTest {
    @Test
    fun opensOnTodayAndShowsThePickedDate() {
        val fragments = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager
        val picker = MyDatePickerFragment()
        picker.show(fragments, "date")
        // show() only commits the fragment transaction, so it is run here so that the dialog
        // exists before picker.dialog is read.
        fragments.executePendingTransactions()
        val dialog = picker.dialog as DatePickerDialog
        assertTrue(dialog.isShowing)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), dialog.datePicker.year)

        // Months are zero-based here, so month 0 is January and the toast shows it as 1: 2024, 0,
        // 15 becomes "2024 / 1 / 15".
        dialog.updateDate(2024, 0, 15)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast text is read only after a toast has been recorded.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("selected date is 2024 / 1 / 15", ShadowToast.getTextOfLatestToast())
    }
}
