/*
 * Contract for start, stop and numbered command calls, each taking optional context, view, bundle
 * or arguments.
 */
package mn.ho.system.core

import android.content.Context
import android.os.Bundle
import android.view.View

interface PerformInterface {
    fun doStart(context: Context?, view: View?, args: Bundle?)
    fun doStop(args: Any?)
    fun doSomething(cmd: Int, args: Any? = null): Any?
}
