/*
 * Opens the app's main screens from any Context and handles option-menu clicks. Each call method
 * builds an explicit Intent for one activity class and starts it through the given context.
 * optionMenuSelected maps a menu item id to one of these calls and returns whether it handled the
 * item.
 */
package mn.ho.nnpoker.activities

import android.content.Context
import android.content.Intent
import android.view.MenuItem

import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.Account.ProfileActivity
import mn.ho.nnpoker.activities.Help.HelpActivity
import mn.ho.nnpoker.activities.Main.FeedsActivity
import mn.ho.nnpoker.activities.Main.SettingsActivity
import mn.ho.nnpoker.activities.Rooms.RoomListActivity

class SharedPerforms {
    companion object {
        fun callRoomsActivity(context: Context) {
            val intent = Intent(context, RoomListActivity::class.java)
            context.startActivity(intent)
        }
        fun callFeedsActivity(context: Context) {
            val intent = Intent(context, FeedsActivity::class.java)
            context.startActivity(intent)
        }
        fun callSettingsActivity(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            context.startActivity(intent)
        }
        fun callHelpActivity(context: Context) {
            val intent = Intent(context, HelpActivity::class.java)
            context.startActivity(intent)
        }
        fun callProfileActivity(context: Context) {
            val intent = Intent(context, ProfileActivity::class.java)
            context.startActivity(intent)
        }
        fun optionMenuSelected(item: MenuItem, context: Context): Boolean {
            return when(item.itemId) {
                // The btn_login item opens the help screen. Every other id returns false, so the
                // caller can fall back to its own menu handling.
                R.id.btn_login -> {
                    callHelpActivity(context)
                    true
                }
                else -> {
                    false
                }
            }
        }
    }
}
