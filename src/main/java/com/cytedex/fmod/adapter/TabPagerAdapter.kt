/*
 * Serves a fixed fragment list to a pager: position n returns the nth fragment and the nth title,
 * and the page count follows the fragment list.
 */
package com.cytedex.fmod.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A null manager throws at construction because of the !! conversion.
 */
class TabPagerAdapter(
        var list: List<Fragment>,
        var titleList: Array<String>,
        manager: FragmentManager?) : FragmentPagerAdapter(manager!!) {
    private var titles: Array<String>? = null

    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Throws if titleList is shorter than list, since both share the same position.
        return titleList[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    fun setTitle(list: Array<String>) {
        titles = list
    }
}
