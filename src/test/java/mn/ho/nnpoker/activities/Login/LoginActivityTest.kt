/*
 * A Robolectric test of the launcher's first screen: the app class in use, three pages with the
 * sign in form first, and a visible dot indicator. The indicator's saved state reports the page it
 * highlights, which is how the test checks that the indicator follows the pager.
 */
package mn.ho.nnpoker.activities.Login

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.components.MyViewPagerCircleIndicator
import mn.ho.nnpoker.components.MyViewPagerCircleIndicator.CurrentPageSavedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun launcherShowsSignInPageWithDots() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertEquals(0, activity.viewPager.currentItem)
        assertEquals(3, activity.viewPager.adapter!!.count)
        // Child 0 is the first page the pager built, which is the sign in page.
        val page = activity.viewPager.getChildAt(0)
        assertNotNull(page.findViewById<AutoCompleteTextView>(R.id.et_username))
        assertNotNull(page.findViewById<EditText>(R.id.et_password))
        val dots = activity.findViewById<MyViewPagerCircleIndicator>(R.id.login_indicator)
        assertEquals(View.VISIBLE, dots.visibility)
        // The dots follow the pager: the shown page's dot is the highlighted one.
        activity.viewPager.currentItem = 2
        // Reading the saved state is how the test sees which dot the indicator highlights.
        assertEquals(2, (dots.onSaveInstanceState() as CurrentPageSavedState).currentPage)
    }
}
