/*
 * Predicate over ZiM pairs that passes when m.Zc() equals key. actionHandler and value take no
 * part in the test.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.util.function.Predicate
import kotlin.ZiM

internal class KeyPredicate<T>(private val actionHandler: ActionHandler?, private val key: String, private val value: Zga) :
    Predicate<ZiM<String, out Zga>> {
    override fun test(m: ZiM<String, out Zga>): Boolean {
        return m.Zc() == key
    }
}
