/*
 * Shows a prebuilt list of RecyclerView pages in a ViewPager, using each page view as its own key
 * object. It adds the view to the container when instantiated and removes it when destroyed, so
 * the same views are reused and never rebuilt.
 */
package com.cytedex.fmod.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class VoiceVPAdapter(pages: ArrayList<RecyclerView>) : PagerAdapter() {
    var list: ArrayList<RecyclerView>

    init {
        list = pages
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Identity holds because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(list[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): RecyclerView {
        container.addView(list[position])
        return list[position]
    }

}
