/*
 * Reads device, SIM, network and app package facts through Android system services fetched from
 * App.context. Every property is a getter that looks its service up again on each access, so
 * nothing is cached and the class holds no state. Several telephony getters need phone permissions
 * at runtime; only deviceId catches SecurityException.
 */
package mn.ho.nnpoker.libraries.managers

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.Display
import android.view.LayoutInflater
import android.view.WindowManager
import mn.ho.nnpoker.App

class DeviceManager {

    companion object {
        val BUILD_HARDWARE_GOLDFISH = "goldfish"
    }

    /**
     * Таних хэрэгсэл
     */
    val telephonyManager: TelephonyManager
        get() = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Дэлгэц удирдагч хэрэгсэл
     */
    val windowManager: WindowManager
        get() = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Сүлжээ удирдагч хэрэгсэл
     */
    val connectivityManager: ConnectivityManager
        get() = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Layout Inflater
     */
    val layoutInflater: LayoutInflater
        get() = App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Таних хэрэгслийн серийн дугаар
     */
    val deviceId: String?
        get() {
            val imei: String?
            // Falls back to android_id when no IMEI is available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 10 and newer refuse the IMEI to ordinary apps.
                imei = try { telephonyManager.imei } catch (e: SecurityException) { null }
            } else {
                // Below API level O the older deviceId call is used, and a SecurityException from
                // it is not caught.
                imei = telephonyManager.deviceId
            }
            // An empty IMEI is treated like null, so android_id is returned in both cases.
            return if (imei == null || imei.length == 0) {
                Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)
            } else imei
        }
    /**
     * Үндсэн дэлгэц
     */
    val defaultDisplay: Display
        get() = windowManager.defaultDisplay

    /**
     * Таних хэрэгслийн загвар
     */
    val deviceModel: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // startsWith is case-sensitive: manufacturer "HTC" with model "HTC One" gives "HTC
            // One", while "samsung" with "SM-G960F" gives "Samsung SM-G960F".
            return if (model.startsWith(manufacturer)) capitalize(model) else capitalize(manufacturer) + " " + model
        }

    val simCountryIso: String
        get() {
            val simCountryIso = telephonyManager.simCountryIso
            // Uses the default locale, so "us" becomes "US".
            return simCountryIso.toUpperCase()
        }

    val simSerial: String
        get() = telephonyManager.simSerialNumber

    val phoneNumber: String
        get() {
            // SubscriptionManager exists from API level 22, so older devices read the line number
            // straight from TelephonyManager.
            if (Build.VERSION.SDK_INT >= 22) {
                val subscription = App.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                // Returns the number of the first active subscription only. An empty or missing
                // list falls through to "".
                for (subscriptionInfo in subscription.activeSubscriptionInfoList.orEmpty()) {
                    return subscriptionInfo.number
                }
            } else {
                return telephonyManager.line1Number
            }
            return ""
        }

    val isEmulatorRunning: Boolean
        get() {
            // Only the hardware name "goldfish" counts as an emulator; any other hardware name
            // gives false.
            return BUILD_HARDWARE_GOLDFISH == Build.HARDWARE
        }

    /**
     * Сүлжээ холбогдсон эсэх төлөв
     */
    val isNetworkConnected: Boolean
        get() {
            val networkInfo = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no default network, which reads as not
            // connected.
            return networkInfo != null && networkInfo.isConnected
        }

    /**
     * Only the first character is upper-cased and the rest is left as is, e.g. "samsung" becomes
     * "Samsung"; null or empty gives "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    /**
     * Апп-ын хувилбарын нэр
     */
    val versionName: String
        get() {
            // If the package lookup fails, the stack trace is printed and "1.0" is returned
            // instead.
            try {
                val pInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0)
                return pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return "1.0"
        }

    val revisionCode: Int
        get() {
            // Falls back to 0 when the package cannot be found.
            try {
                val pInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0)
                return pInfo.baseRevisionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return 0
        }

    fun getCountryZipCode(arrayCountryCodesId: Int): String {
        val networkCountry = telephonyManager.simCountryIso.toUpperCase()
        val countries = App.resource.getStringArray(arrayCountryCodesId)
        for (countryCode in countries) {
            // Every array entry must contain a comma, since key[1] is read; entries look like
            // "1,US", where the first field is returned and the second is compared.
            val key = countryCode.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val compareCountry = key[1].trim { it <= ' ' }
            // The comparison is case-sensitive against the upper-cased SIM ISO, so entries need
            // upper-case codes; the first match wins, e.g. SIM "us" matches "1,US" and returns
            // "1", and no match returns "".
            if (compareCountry == networkCountry.trim { it <= ' ' }) {
                return key[0]
            }
        }
        return ""
    }
}
