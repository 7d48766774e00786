/*
 * Checks the device manager's answers for network state, model name, version name, phone number
 * and device id. Robolectric shadows drive each answer: the connectivity manager, the Build
 * values, the subscription manager, the telephony permission and the secure settings.
 */
package mn.ho.nnpoker.libraries.managers

import android.provider.Settings
import android.telephony.SubscriptionManager
import mn.ho.nnpoker.App
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    @Test
    fun reportsTheNetworkTheModelAndTheVersion() {
        val device = DeviceManager()
        // Robolectric reports an active network by default.
        assertTrue(device.isNetworkConnected)
        // When there is no active network info, the manager reports no connection.
        shadowOf(App.device.connectivityManager).setActiveNetworkInfo(null)
        assertFalse(device.isNetworkConnected)

        // With a separate model, the manufacturer comes first, capitalised.
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", device.deviceModel)
        // When the model already begins with the manufacturer's name in any case, only the model
        // is shown, with its first letter capitalised.
        ShadowBuild.setModel("acme x1")
        assertEquals("Acme x1", device.deviceModel)

        assertEquals("1.0beta39", device.versionName)

        // With no SIM there is no number; an app without the phone-state right gets the Android ID.
        shadowOf(App.context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        assertEquals("", device.phoneNumber)
        // Without the read-phone-state permission, the id comes from the secure ANDROID_ID
        // setting.
        shadowOf(device.telephonyManager).setReadPhoneStatePermission(false)
        Settings.Secure.putString(App.context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", device.deviceId)
    }
}
