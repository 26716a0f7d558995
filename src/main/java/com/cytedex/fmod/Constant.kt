/*
 * Holds app-wide shared values in one companion object: an action string, a mutable list of voice
 * file strings, and two parallel tables of effect labels and icon resources.
 */
package com.cytedex.fmod

class Constant {

    companion object{
        var ACTION_SAVE_VOICE = "ACTION_SAVE_VOICE"
        var sVoiceFileList:ArrayList<String> = ArrayList()

        val voices_names:ArrayList<String> = arrayListOf("原声","萝莉","大叔", "惊悚","搞怪","空灵","山谷","大堂","男生", "教室", "女生", "强电流", "小黄人", "慢吞吞", "现场", "扭曲","外星人")
        /**
         * Matched to voices_names by position; both hold 17 entries, so adding a label needs an
         * icon at the same index.
         */
        val voices_icons:IntArray = intArrayOf(R.drawable.yuansheng,R.drawable.luoli,R.drawable.dashu,R.drawable.jingsong,R.drawable.gaoguai,R.drawable.kongling,R.drawable.shan,R.drawable.datang, R.drawable.boy, R.drawable.jiaoshi, R.drawable.girl, R.drawable.dianliu,R.drawable.yellow,R.drawable.mantuntun,R.drawable.xianchang,R.drawable.nvqu,R.drawable.nvqu)

    }
}
