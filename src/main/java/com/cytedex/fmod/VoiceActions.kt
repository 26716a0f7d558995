/*
 * Process-wide voice action state held in a companion object: a shared action list, an empty id
 * array, a default action and pending actions.
 */
package com.cytedex.fmod

class VoiceActions {

    companion object {

        val actions: ArrayList<String> = arrayListOf()

        val ids = intArrayOf()

        var defaultAction = "ACTION_SAVE_VOICE"
            set(value) {
                field = value
            }

        var pendingActions: ArrayList<String> = ArrayList()
            set(value) {
                field = value
            }
    }
}
