/*
 * When invoked, stores a value into the properties of a document. ScriptManager.propertiesOf
 * supplies the properties for the given document. The value is converted by Zhy.Za, cast to ZgR
 * and passed, with the first decoded string, to Za.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zhy

class PutValueLambda(private val scriptManager: ScriptManager, private val value: String): Function1<Zga, kotlin.Unit> {
    override fun invoke(p1: Zga) {
        apply(p1)
    }

    fun apply(document: Zga) {
        val properties = ScriptManager.propertiesOf(scriptManager, document)
        // The cast throws ClassCastException if Zhy.Za returns anything other than a ZgR.
        properties.Za(strings[0], Zhy.Za(value) as ZgR)
    }
    companion object {
        // Decodes the length-prefixed string table.
        private val strings = run {
            val ci = arrayOfNulls<String>(2)
            var si = 0
            val s = ""
            var c = 12
            var ci0 = -1
            while (true) {
                ci0++
                ci[si++] = s.substring(ci0, ci0 + c).toCharArray().let { chars ->
                    if (chars.size < 2) { chars[0] = (chars[0].code xor 77).toChar() }
                    for (ci in chars.indices) {
                        chars[ci] = (chars[ci].code xor (58 xor when(ci % 7) { 0 -> 18; 1 -> 82; 2 -> 43; 3 -> 11; 4 -> 40; 5 -> 120; else -> 77 })).toChar()
                    }
                    String(chars)
                }.intern()
                ci0 += c
                if (ci0 >= s.length) break
                c = s[ci0].code
            }
            ci.requireNoNulls()
        }
    }
}
