/*
 * Hosts the four main pages in a non-swiping pager tied to a bottom navigation bar: tapping an
 * item moves the pager, and moving the pager selects the item. Page fragments are reused from the
 * fragment manager after recreation, or created new. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, refreshes the saved-recordings page and can jump to it after
 * a save. Back is ignored while recording, and a delayed launch counter decides whether to show
 * the app-market dialog.
 */
package com.cytedex.fmod.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zenvivel.umlibrary.UMPostUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cytedex.fmod.R
import com.cytedex.fmod.Constant
import com.cytedex.fmod.fragment.MyRecordFrag
import com.cytedex.fmod.fragment.RecordFrag
import com.cytedex.fmod.fragment.SettingFrag
import com.cytedex.fmod.fragment.SoundFrag
import com.cytedex.fmod.utils.DialogUtils
import com.cytedex.fmod.utils.PreferencesUtil
import com.cytedex.fmod.view.NoScrollViewPager

class MainActivity : BaseActivity() {


    /**
     * Returns pages by their position in the given list, so the order of that list is the page
     * order.
     */
    class MainPagerAdapter(private val fragments: List<Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private var titles: Array<String>? = null
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles!![position]
        }
    }

    private lateinit var pagerAdapter: MainPagerAdapter

    private var recordFrag: RecordFrag? = null
    private var myRecordFrag: MyRecordFrag? = null
    private var settingFrag: SettingFrag? = null
    private var soundFrag: SoundFrag? = null

    private var localBroadcastManager: LocalBroadcastManager? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    fun getMyRecordFrag() = myRecordFrag

    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Item ids map to pager indexes 0 record, 1 my record, 2 sound and 3 setting, matching
            // the fragment list built in onCreate; an unknown id returns false and leaves the
            // pager where it is.
            var index = 0
            when (item.itemId) {
                R.id.navigation_my_record -> index = 1
                R.id.navigation_sound -> index = 2
                R.id.navigation_setting -> index = 3
                R.id.navigation_record -> index = 0
                else -> return false
            }

            findViewById<NoScrollViewPager>(R.id.home_vp).currentItem = index
            return true
        }
    }


    /**
     * 注册当前页面的本地广播接收器
     */
    fun registerLocalReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constant.ACTION_SAVE_VOICE)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any broadcast with the save-voice action reloads the recordings page if it
                // exists; only a type extra equal to save also switches the pager to that page,
                // index 1.
                getMyRecordFrag()?.updateData()
                if (intent?.getStringExtra("type") == "save") {
                    findViewById<NoScrollViewPager>(R.id.home_vp).currentItem = 1
                }
            }
        }
        if (null != localBroadcastManager) {
            localBroadcastManager!!.registerReceiver(broadcastReceiver!!, intentFilter)
        }
    }

    override fun onBackPressed() {
        // Back is swallowed only while the record page reports RECORD; with no record page the
        // comparison is unequal and back proceeds normally.
        if (recordFrag?.mCurRecordStatus != RecordFrag.RecordEnum.RECORD) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated screen shows the pages that the fragment manager restored: those are kept.
        val restored = supportFragmentManager.fragments
        recordFrag = restored.filterIsInstance<RecordFrag>().firstOrNull() ?: RecordFrag()
        myRecordFrag = restored.filterIsInstance<MyRecordFrag>().firstOrNull() ?: MyRecordFrag()
        settingFrag = restored.filterIsInstance<SettingFrag>().firstOrNull() ?: SettingFrag()
        soundFrag = restored.filterIsInstance<SoundFrag>().firstOrNull() ?: SoundFrag()
        // This order fixes the page indexes used by the navigation listener, the page-change
        // listener and the receiver: record 0, my record 1, sound 2, setting 3.
        val fragments = listOf(recordFrag!!, myRecordFrag!!, soundFrag!!, settingFrag!!)
        findViewById<BottomNavigationView>(R.id.bottomView).labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
        findViewById<BottomNavigationView>(R.id.bottomView).setOnNavigationItemSelectedListener(navigationListener)
        pagerAdapter = MainPagerAdapter(fragments, supportFragmentManager)
        findViewById<NoScrollViewPager>(R.id.home_vp).noScroll = true
        findViewById<NoScrollViewPager>(R.id.home_vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Selecting a page selects the matching bar item and, for pages 1 and 2, records a
            // show event; pages 0 and 3 send no event.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        findViewById<BottomNavigationView>(R.id.bottomView).selectedItemId = R.id.navigation_record
                    }

                    1 -> {
                        UMPostUtils.onEvent(this@MainActivity, "minely_show")
                        findViewById<BottomNavigationView>(R.id.bottomView).selectedItemId = R.id.navigation_my_record
                    }

                    2 -> {
                        UMPostUtils.onEvent(this@MainActivity, "yyb_page_show")
                        findViewById<BottomNavigationView>(R.id.bottomView).selectedItemId = R.id.navigation_sound
                    }

                    3 -> {
                        findViewById<BottomNavigationView>(R.id.bottomView).selectedItemId = R.id.navigation_setting
                    }
                }
            }

        })
        // A limit of 4 exceeds the 3 other pages, so all four pages stay alive while any one of
        // them is shown.
        findViewById<NoScrollViewPager>(R.id.home_vp).offscreenPageLimit = 4
        findViewById<NoScrollViewPager>(R.id.home_vp).adapter = pagerAdapter
        registerLocalReceiver()
        // One second after creation the launch counter is incremented and saved. The first launch
        // stores 1 with no dialog. Every launch from the second on (2, 3, ...) shows the
        // app-market dialog, unless this screen has been closed by then.
        Handler().postDelayed({
            val runCount = PreferencesUtil.getInt("run_time", 0) + 1
            PreferencesUtil.saveValue("run_time", runCount)
            // The count is saved before this check, so a launch whose screen closes early still
            // counts toward later dialogs.
            if (PreferencesUtil.getInt("run_time", 0) >= 2 && !isFinishing && !isDestroyed) {
                DialogUtils.showAppMarketDialog(this)
            }
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager and the receiver are set together in registerLocalReceiver, so a non-null
        // manager means the receiver is non-null too.
        if (null != localBroadcastManager) {
            localBroadcastManager!!.unregisterReceiver(broadcastReceiver!!)
        }
    }
}
