/*
 * Holds integer codes in three numbered groups: screen targets from 101, actions from 2001 and
 * selection modes from 3001, plus a read-contacts code of 0. Every code but REQUEST_READ_CONTACTS
 * is a var with a private setter, so other code can read it but cannot reassign it.
 */
package mn.ho.nnpoker.activities

object ActivityRequestCodes {
    val REQUEST_READ_CONTACTS = 0

    var GO_SPLASH: Int = 101
        private set
    var GO_SIGNUP: Int = 102
        private set
    var GO_LOGIN: Int = 103
        private set
    var GO_RESET: Int = 104
        private set

    var GO_PROFILE: Int = 105
        private set
    var GO_MAIN: Int = 106
        private set
    var GO_SETTING: Int = 107
        private set
    var GO_HELP: Int = 108
        private set

    /**
     * Each group has its own numeric range, so no code here equals a code from another group.
     */
    var DO_RELOAD: Int = 2001
        private set
    var DO_COUNT: Int = 2002
        private set
    var DO_SEARCH: Int = 2003
        private set
    var PASS_PARAMS: Int = 2004
        private set
    var DO_ADD: Int = 2005
        private set
    var DO_EDIT: Int = 2006
        private set
    var DO_DELETE: Int = 2007
        private set

    var SELECT_ALL: Int = 3001
        private set
    var SELECT_MULTIPLE: Int = 3002
        private set
    var SELECT_ONE: Int = 3003
        private set
    var SELECT_FIRST: Int = 3004
        private set
    var SELECT_LAST: Int = 3005
        private set
    var SELECT_DATE: Int = 3006
        private set
}
