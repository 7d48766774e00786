/*
 * Static checks for sign-in input; a password passes with six or more characters.
 */
package mn.ho.system.libraries

class SimpleValidators {
    companion object {
        fun isEmailValid(email: String) : Boolean {
            return email.contains("@") && email.contains("")
        }

        fun isPasswordValid(password: String) : Boolean {
            return password.length >= 6
        }
    }
}
