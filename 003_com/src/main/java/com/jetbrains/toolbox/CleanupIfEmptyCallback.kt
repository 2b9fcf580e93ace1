/*
 * Looks up the node's registry entries and, when there are none, calls g on the node with a stored
 * string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object CleanupIfEmptyCallback : Function1<fR, Unit> {
    override fun invoke(node: fR) {
        val entries = Registry.FACTORY.lookup(node).items()
        if (entries.count() == 0)
            node.g(strings[1])
    }

    private val strings: Array<String> = arrayOf("Ⱘ⎔Ⅿⷙ⣙ⶸⰜ", "Ⱘ⎔ⅾⳋ")
}
