/*
 * Hosts the launcher's three login pages in a swipeable pager with a dot indicator. onCreate first
 * registers, in PlaceholderFragment's shared maps, each page key's title and layout and its
 * perform object. The pager's adapter then builds each page from its key through
 * PlaceholderFragment.newInstance and reads titles back from the same map. The progress bar,
 * visibility toggler and pager are readable from outside but assigned only here, so performs and
 * tests can reach them. setCurrentPage moves the pager to a key's page and can forward a command
 * to that page's perform.
 */
package mn.ho.nnpoker.activities.Login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar

import java.util.LinkedHashMap

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.SharedPerforms
import mn.ho.nnpoker.components.MyViewPagerCircleIndicator
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider
import mn.ho.nnpoker.libraries.views.VisibilityToggler
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.core.PerformInterface
import mn.ho.system.core.PlaceholderFragment
import mn.ho.system.data.MapEntity

import org.json.JSONObject

/**
 * The launcher: a pager of the sign in, sign up and reset password pages.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * These are assigned in onCreate, so reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewPager: ViewPager
        private set
    lateinit var progressBar: ProgressBar
        private set
    lateinit var visibleToggler: VisibilityToggler
        private set

    /**
     * This is created on the first callSysNavHider call and reused after that.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null
    /**
     * The pager position is the index in this list, so setCurrentPage maps a key back to a
     * position with indexOf.
     */
    private val pageKeys = arrayListOf(LoginPerformKeys.SIGN_IN, LoginPerformKeys.SIGN_UP, LoginPerformKeys.RESET_PASSWORD)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Filled before the pager restores or creates any page.
        PlaceholderFragment.LayoutsMap = LinkedHashMap<Int, MapEntity<String, Int>>().apply {
            put(LoginPerformKeys.SIGN_IN, MapEntity(getString(R.string.title_sign_in), R.layout.fragment_login_signin))
            put(LoginPerformKeys.SIGN_UP, MapEntity(getString(R.string.title_sign_up), R.layout.fragment_login_signup))
            put(LoginPerformKeys.RESET_PASSWORD, MapEntity(getString(R.string.title_reset_password), R.layout.fragment_login_reset))
        }
        // Each page key gets a new perform object. The maps are set on PlaceholderFragment itself,
        // not on an instance, so a later LoginActivity replaces the performs of an earlier one.
        PlaceholderFragment.PerformsMap = LinkedHashMap<Int, PerformInterface>().apply {
            put(LoginPerformKeys.SIGN_IN, LoginSignInPerform())
            put(LoginPerformKeys.SIGN_UP, LoginSignUpPerform())
            put(LoginPerformKeys.RESET_PASSWORD, LoginResetPerform())
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        App.checkRequirementToStart()

        progressBar = findViewById(R.id.login_progress)
        visibleToggler = VisibilityToggler(this, resources)
        viewPager = findViewById(R.id.login_pager)
        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager and reuses
        // them by position, so getItem runs only when a position has no fragment yet.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = PlaceholderFragment.newInstance(pageKeys[position])
            override fun getCount(): Int = pageKeys.size
            // The title is the key of the map entry, which is the page's title string. The !!
            // operators throw if LayoutsMap is unset or a page key has no entry.
            override fun getPageTitle(position: Int): CharSequence? = PlaceholderFragment.LayoutsMap!![pageKeys[position]]!!.key
        }
        // The indicator tracks the pager's position, as LoginActivityTest checks through its saved
        // state.
        findViewById<MyViewPagerCircleIndicator>(R.id.login_indicator).setViewPager(viewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return SharedPerforms.optionMenuSelected(item, this) || super.onOptionsItemSelected(item)
    }

    /**
     * The hider is made for this window on the first call and run again on every call.
     */
    fun callSysNavHider() {
        if (sysNavHider == null) sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()
    }

    /**
     * Shows the page of the key. Params with ARG_COMMAND go to that page's perform.
     */
    fun setCurrentPage(key: Int, params: Any? = null) {
        // An unknown key makes indexOf return -1, which ViewPager treats as the first page.
        viewPager.currentItem = pageKeys.indexOf(key)
        // The command goes only when params is a JSONObject that has ARG_COMMAND, and the whole
        // object goes to the perform as its arguments. A key with no perform is skipped by ?., but
        // PerformsMap itself must not be null.
        if (params is JSONObject && params.has(ArgumentPassKeys.ARG_COMMAND))
            PlaceholderFragment.PerformsMap!![key]?.doSomething(params.getInt(ArgumentPassKeys.ARG_COMMAND), params)
    }
}
