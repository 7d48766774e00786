/*
 * Groups stateless helpers for an Android app: dp-to-pixel conversion by screen density, asset
 * path lookup, date parsing and formatting with SimpleDateFormat patterns, money formatting, and
 * lenient string checks that treat null and the text "null" alike.
 */
package mn.ho.system.helpers

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.Patterns

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import mn.ho.system.constants.FormatConstants

@Suppress("JoinDeclarationAndAssignment")
object AppHelper {

    /**
     * A fractional value such as "1.5dp" makes toInt throw NumberFormatException.
     */
    fun getPx(resource: Resources, dimensionDp: String): Int {
        // uses the number before the first "dp" token
        return getPx(resource, dimensionDp.split("dp".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt())
    }

    fun getPx(resource: Resources, dimensionDp: Int): Int {
        val scale = resource.displayMetrics.density
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 3dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.
        return (dimensionDp * scale + 0.5f).toInt()
    }

    fun hasAssets(id: String, dir: String, context: Context): Boolean {
        val i = id.indexOf('/')
        // A slash with text on both sides moves the part before it into dir and recurses, so
        // "img/a.png" with an empty dir looks for "a.png" in "img".
        if (i > 0 && i < id.length - 1) {
            val fd = if (dir.length > 0) {
                "$dir/" + id.substring(0, i)
            } else {
                id.substring(0, i)
            }
            val fi = id.substring(i + 1)
            return hasAssets(fi, fd, context)
        }
        try {
            val allFileArray = context.assets.list(dir)
            if (allFileArray.indexOf(id) >= 0) return true
        } catch (ex: Exception) {
            return false;
        }
        return false;
    }

    fun getJsonDateString(): String {
        return SimpleDateFormat(FormatConstants.DateTimeFormat)
            .format(Calendar.getInstance().time)
    }

    fun parseJsonDate(dateStr: String, f: String = FormatConstants.DateTimeFormatJson): Date {
        return SimpleDateFormat(f)
            .parse(dateStr)
    }

    fun parseDate(dateStr: String, f: String = FormatConstants.DateTimeFormat): Date {
        return SimpleDateFormat(f)
            .parse(dateStr)
    }

    fun formatDate(date: Date, f: String = FormatConstants.DateTimeFormat): String {
        return SimpleDateFormat(f)
            .format(date)
    }

    /**
     * Replaces T with a space and drops Z so the text parses with DateTimeFormatFull, then
     * reformats it with f.
     */
    fun cleanJsonDate(dateStr: String, f: String = FormatConstants.DateTimeFormat): String {
        return formatDate(
            SimpleDateFormat(FormatConstants.DateTimeFormatFull)
                .parse(dateStr.replace("T", " ").replace("Z", "")),
            f
        )
    }

    fun formatMoney(money: Int, sf: String = "##", roundingMode: RoundingMode = RoundingMode.CEILING): String {
        // A blank sf drops the decimal part; with the default the pattern is "#,###.##", so
        // 1234567 prints with grouping as 1,234,567.
        val formatter = DecimalFormat("#,###${if(TextUtils.isEmpty(sf)) "" else ".$sf"}")

        formatter.roundingMode = roundingMode

        return formatter.format(money)
    }

    fun isInteger(s: String): Boolean {
        return s.matches("-?\\d+".toRegex())
    }

    fun isEmpty(s: String?): Boolean {
        return s == null || (s.trim().isEmpty() || s.toLowerCase() == "null")
    }

    fun isEmail(email: String): Boolean {
        return if (isEmpty(email)) false else Patterns.EMAIL_ADDRESS.matcher(email)
            .matches()
    }

    fun toStr(s: Any?): String {
        return if (s == null || s.toString().toLowerCase() == "null") "" else s.toString()
    }

    fun toNumber(s: Any?): Number {
        // Null, empty and "null" in any case give 0; other non-integer text throws
        // NumberFormatException.
        return if (s == null || s.toString() == "") 0 else if (s.toString().toLowerCase() == "null") 0 else s.toString()
            .toInt()
    }
}
