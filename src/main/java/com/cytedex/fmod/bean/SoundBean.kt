/*
 * Mutable fields with empty defaults: a new list has no sounds, and a new entry has a blank name.
 */
package com.cytedex.fmod.bean

/**
 * One list of the sound library, read from its JSON asset: {"sounds":[{"name":...}]}.
 */
class SoundBean {
    var sounds: List<SoundsBean> = ArrayList()

    class SoundsBean {
        var name: String = ""
    }
}
