/*
 * Integer page keys that the login activity's setCurrentPage uses to pick a screen.
 */
package mn.ho.nnpoker.activities.Login

object LoginPerformKeys {
        val SIGN_IN : Int= 1
        val SIGN_UP : Int= 2
        val RESET_PASSWORD : Int= 3
        val SIGN_IN_UP : Int= 4
}
