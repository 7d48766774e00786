/*
 * Callback taking an optional view and arguments and returning a Boolean result.
 */
package mn.ho.system.core

import android.view.View

interface OnFireEventListener {
    fun onFire(v: View?, args: Any?): Boolean
}
