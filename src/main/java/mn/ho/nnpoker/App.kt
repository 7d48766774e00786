/*
 * Holds process-wide state for the Android application. The companion object keeps the running App
 * instance, an in-memory bag holding the logged-in user, a cookie store and HTTP context, device,
 * notice and storage managers, and a lazily built certificate key store. onCreate must run before
 * anything reads context or resource or calls showToast, because those dereference the instance
 * with !!. logged_in writes the user into the bag, and loggedUser reads it back from there.
 */
package mn.ho.nnpoker

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.Toast

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlin.collections.joinToString

import mn.ho.nnpoker.libraries.managers.DeviceManager
import mn.ho.nnpoker.libraries.managers.NoticeManager
import mn.ho.nnpoker.libraries.managers.StorageManager
import mn.ho.system.core.AppConfig
import mn.ho.system.data.MemoryBag
import mn.ho.system.net.HttpTaskManager

import org.apache.hc.client5.http.cookie.BasicCookieStore
import org.apache.hc.core5.http.protocol.BasicHttpContext
import org.json.JSONObject

class App : Application() {

    companion object {
        /**
         * Set only in onCreate and null until then, so the context and resource getters throw if
         * they are used before the application is created.
         */
        private var instance: App? = null

        val context: Context
            get() = instance!!.baseContext

        val resource: Resources
            get() = instance!!.resources

        /**
         * The unchecked cast throws if the value stored under the key is not a JSONObject. The
         * setter is private, so logged_in is the only way to write it.
         */
        var loggedUser: JSONObject
            get() = bag.getData(AppKeys.k_logged_user) as JSONObject
            private set(user) {
                bag.setData(AppKeys.k_logged_user, user)
            }

        /**
         * Accepts either a response that wraps the user or the user object itself. For example,
         * {"user":{...}} stores the inner object, while an object with no "user" object is stored
         * whole.
         */
        fun logged_in(model: JSONObject): JSONObject {
            var user = model
            val obj = model.optJSONObject("user")
            if (obj != null) {
                user = obj
            }
            loggedUser = user
            return user
        }

        /**
         * The network check is skipped when AppConfig reports dev-mode API use. Otherwise a
         * missing connection shows a short toast and returns false.
         */
        fun checkRequirementToStart(): Boolean {
            if (!AppConfig.isApiRunatDevMode) {
                if (!device.isNetworkConnected) {
                    showToast(R.string.sysmsg_network_not_available, false)
                    return false
                }
            }
            return true
        }

        /**
         * Created once with the companion object and kept for the life of the process, together
         * with the HTTP context below.
         */
        val localCookieStore: BasicCookieStore = BasicCookieStore()

        val localHttpContext: BasicHttpContext = BasicHttpContext()

        val bag = MemoryBag()
        val device = DeviceManager()
        val notice = NoticeManager()
        val storage = StorageManager()

        /**
         * Cache for getTrustedKeyStore, which stays null until that method first completes.
         */
        private var trusted: KeyStore? = null

        // Builds a key store holding the bundled certificate; cached after the first call.
        fun getTrustedKeyStore(): KeyStore {
            // Repeated calls return the same KeyStore instance.
            if(trusted != null) return trusted!!

            // Lines of the bundled certificate
            val strings = arrayOf(
                charArrayOf().joinToString(""),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                charArrayOf().joinToString("")
            )

            // Joins the lines, each followed by a newline, into one text whose bytes are parsed as
            // a certificate.
            var cert = StringBuilder()
            strings.forEach {
                cert.append(it).append("\n")
            }

            val caInput = ByteArrayInputStream(cert.toString().toByteArray())
            val cf = CertificateFactory.getInstance("")
            // use closes the stream after parsing, and the certificate's subject is printed to
            // standard output.
            val ca = caInput.use<ByteArrayInputStream, Certificate> {
                cf.generateCertificate(it).also {
                    println("" + (it as X509Certificate).subjectDN)
                }
            }

            val keyStoreType = KeyStore.getDefaultType()

            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with a null stream and password creates an empty key store, which then
            // receives the single certificate entry.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("", ca)

            trusted = keyStore
            return keyStore
        }

        /**
         * Cancels the outstanding tasks of the current HttpTaskManager.
         */
        fun dispose() {
            HttpTaskManager.current.cancelTasks()
        }

        fun showToast(text: String, islong: Boolean = false) {
            Toast.makeText(context, text, if (islong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        fun showToast(textId: Int, islong: Boolean = false) {
            Toast.makeText(context, textId, if (islong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        fun snackbar(v :View, s: CharSequence) {
            Snackbar.make(v, s, Snackbar.LENGTH_SHORT).setAction(R.string.title_notice , null).show()
        }
    }

    /**
     * Order matters here. instance is set first so that context becomes reachable, AppConfig is
     * then initialised from the app_config XML, and storage is initialised last with the
     * application.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppConfig.current.init(R.xml.app_config, this)
        storage.init(instance!!)
    }
}
