/*
 * Shared date and time pattern strings, from weekday-first forms with an optional zone down to
 * plain year-month-day.
 */
package mn.ho.system.constants

object FormatConstants {
    val DateTimeFormatJson = "E, dd MMM yyyy HH:mm:ss"
    val DateTimeFormatJsonFull = "E, dd MMM yyyy HH:mm:ss Z"
    val DateTimeFormatFull = "yyyy-MM-dd HH:mm:ss.SSS"
    val DateTimeFormat = "yyyy-MM-dd HH:mm:ss"
    val DateMinFormat = "yyyy-MM-dd HH:mm"
    val DateFormat = "yyyy-MM-dd"
}
