/*
 * Shows a date picker dialog that opens on the current date and shows the picked date in a short
 * toast.
 */
package mn.ho.nnpoker.components

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker
import android.widget.Toast

import java.util.Calendar

class MyDatePickerFragment : DialogFragment() {
    private val dateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            Toast.makeText(this@MyDatePickerFragment.activity, "selected date is " + view.year +
                    " / " + (view.month + 1) + " / " + view.dayOfMonth, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so it is passed
        // unchanged.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(activity, dateSetListener, year, month, day)
    }
}
