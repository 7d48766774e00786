/*
 * Wraps one private SharedPreferences file, named by the config's "fileName" storage item, with
 * typed getters plus save and load helpers for remembered login fields and option strings. init
 * must run first, because every other member dereferences the preference with !! and throws
 * NullPointerException until then. Writes go through editor() and commit, so each save is written
 * before the call returns.
 */
package mn.ho.nnpoker.libraries.managers

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import mn.ho.system.constants.ConstVariables
import mn.ho.system.core.AppConfig

import org.json.JSONArray

class StorageManager {

    private var preference: SharedPreferences? = null

    val preferences: SharedPreferences get() = preference!!

    fun init(app: Application) {

        preference = app.getSharedPreferences(AppConfig.current.getStorageItem("fileName"), Context.MODE_PRIVATE)
    }

    fun getJSONArray(name: String): JSONArray? {
        val str = getString(name)
        // A missing key reads as "" through getString. Text equal to ConstVariables.STR_EMPTY
        // gives null; anything else is parsed, and JSONArray throws JSONException if it is not a
        // valid array.
        return if (str == ConstVariables.STR_EMPTY) null else JSONArray(str)
    }

    /**
     * Each getter returns its type's zero value ("", 0F, 0, false) when the key is absent.
     */
    fun getString(name: String): String = preference!!.getString(name, "")

    fun getFloat(name: String) = preference!!.getFloat(name, 0F)

    fun getLong(name: String) = preference!!.getLong(name, 0)

    fun getInt(name: String) = preference!!.getInt(name, 0)

    fun getBoolean(name: String) = preference!!.getBoolean(name, false)

    /*
    * Helper Methods
     */

    fun remove(keyRemember: String) {
        editor().remove(keyRemember).commit()
    }

    fun editor(): SharedPreferences.Editor {
        return preference!!.edit()
    }

    /**
     * Store Login Form Information.
     */
    fun saveLoginForm(username: String, password: String) {
        val keyRememberUsername = AppConfig.current.getStorageItem("rememberUsername")
        val keyRememberPassword = AppConfig.current.getStorageItem("rememberPassword")
        editor().putString(keyRememberUsername, username).putString(keyRememberPassword, password).commit()
    }

    fun saveLoginPasswordForm(password: String) {
        val keyRememberPassword = AppConfig.current.getStorageItem("rememberPassword")
        editor().putString(keyRememberPassword, password).commit()
    }

    fun loadLoginUsername(): String {
        val keyRememberUsername = AppConfig.current.getStorageItem("rememberUsername")
        // The key comes from the config, so a missing config item makes !! throw
        // NullPointerException.
        return this.getString(keyRememberUsername!!)
    }

    fun loadLoginPassword(): String {
        val keyRememberPassword = AppConfig.current.getStorageItem("rememberPassword")
        return this.getString(keyRememberPassword!!)
    }

    fun saveOptions(name: String, value: String) {
        // The "opt:" prefix keeps option keys apart from other keys, so option "sound" is stored
        // as "opt:sound".
        editor().putString("opt:$name", value).commit()
    }

    fun loadOptions(name: String): String {
        return this.getString("opt:$name")
    }
}
