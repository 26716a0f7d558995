/*
 * Blocks paging gestures by refusing touches while noScroll is set, so the pager's own handling is
 * never called for them.
 */
package com.cytedex.fmod.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    var noScroll = false

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !noScroll && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Because the pager does not intercept, child views still receive their touches while
        // swiping is off.
        return !noScroll && super.onInterceptTouchEvent(ev)
    }
}
