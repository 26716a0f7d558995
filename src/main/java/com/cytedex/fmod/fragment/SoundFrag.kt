/*
 * Hosts eight tabbed sound categories, building one tab and one SoundTypeFrag per title, served to
 * a pager through TabPagerAdapter and bound to the tab strip. mFragList holds those fragments in
 * title order, and each one keeps a reference back to this fragment. Page switches clear every
 * category adapter's click position through that list. Setup in onActivityCreated relies on the
 * views found in onCreateView.
 */
package com.cytedex.fmod.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cytedex.fmod.R
import com.cytedex.fmod.adapter.TabPagerAdapter
import com.cytedex.fmod.view.NoScrollViewPager

class SoundFrag : Fragment() {
    var mTabLayout: TabLayout? = null
    var mViewPager: NoScrollViewPager? = null
    var mTabAdapter: TabPagerAdapter? = null
    /**
     * Titles double as the type key matched against restored fragments below, so a duplicate title
     * would give the same fragment twice.
     */
    var mTabTitle: Array<String> = arrayOf<String>("李云龙", "pdd", "55开", "呆妹吃鸡", "小猪佩奇", "原氏", "天使", "笑声")
    var mFragList: ArrayList<SoundTypeFrag> = ArrayList()

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        for (title in mTabTitle) {
            mTabLayout?.let { layout ->
                layout.addTab(layout.newTab().setText(title))
            }
            // A recreated screen shows the tabs that the fragment manager restored: those are kept.
            val restored = activity!!.supportFragmentManager.fragments
                .filterIsInstance<SoundTypeFrag>().firstOrNull { it.type == title }
            // The back reference is set again because the fragment manager, not this loop, created
            // a restored instance. For example, after recreation a restored fragment whose type
            // equals the third title is reused at index 2 instead of a new one being built.
            mFragList.add(restored?.also { it.soundFrag = this } ?: SoundTypeFrag(title, this))
        }
        // Pages live in the activity's fragment manager, which is why restored pages are looked up
        // there above.
        mTabAdapter = TabPagerAdapter(mFragList, mTabTitle, activity!!.supportFragmentManager)
        // Up to 8 pages on each side of the current one stay alive, so all eight category
        // fragments are kept once created.
        mViewPager?.offscreenPageLimit = 8
        mViewPager?.adapter = mTabAdapter
        mTabLayout?.setupWithViewPager(mViewPager)

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Clears click state on every page, not only the one that was left: moving from
                // page 0 to 3 resets all eight.
                resetAllAdapterSelectIndex()
            }

        })
    }

    fun resetAllAdapterSelectIndex() {
        mFragList.forEach {
            // A category whose adapter is still null is skipped by the safe call.
            it.mAdapter?.resetClickPosition()
        }
    }

    fun notifyAllAdapter() {
        mFragList.forEach {
            it.mAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sound, null)
        mTabLayout = view.findViewById(R.id.tablayout)
        mViewPager = view.findViewById(R.id.viewpager)
        return view
    }
}
