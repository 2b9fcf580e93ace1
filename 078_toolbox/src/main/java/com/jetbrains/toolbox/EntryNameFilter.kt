/*
 * Accepts a pair only when its string key equals expected name; the paired node is ignored.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

class EntryNameFilter<T>(private val commandHandler: CommandHandler, private val expectedName: String, private val node: fR) :
    Predicate<Pair<String, out fR>> {

    override fun test(x: Pair<String, out fR>): Boolean {
        return x.first == expectedName
    }
}
