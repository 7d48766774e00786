/*
 * A contract for page indicators that attach to a ViewPager, follow its page changes and accept
 * one further page-change listener.
 */
package mn.ho.nnpoker.components

import android.support.v4.view.ViewPager

interface MyViewPagerIndicator : ViewPager.OnPageChangeListener {

    fun setViewPager(view: ViewPager)

    fun setViewPager(view: ViewPager, initialPosition: Int)

    fun setCurrentItem(item: Int)

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener)

    fun notifyDataSetChanged()
}
