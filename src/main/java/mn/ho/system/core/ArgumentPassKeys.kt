/*
 * String keys for passing a command, number, money amount, text, date-time, array or JSON value as
 * an argument.
 */
package mn.ho.system.core

object ArgumentPassKeys {
    val ARG_COMMAND = "arg_command"
    val ARG_FRAGMENTS_KEY = "fragments_key"
    val ARG_NUMBER = "arg_number"
    val ARG_MONEY = "arg_money"
    val ARG_STRING = "arg_string"
    val ARG_DATETIME = "arg_datetime"
    val ARG_ARRAY = "arg_array"
    val ARG_JSON_OBJECT = "json_object"
    val ARG_JSON_ARRAY = "json_array"
}
