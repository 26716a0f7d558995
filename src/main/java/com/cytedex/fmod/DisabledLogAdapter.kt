package com.cytedex.fmod

import a.g.a.g

class DisabledLogAdapter(formatStrategy: g, printer: a.g.a.b_2) : a.g.a.a_2(printer) {
    override fun a(priority: Int, tag: String?): Boolean {
        return false
    }
}
