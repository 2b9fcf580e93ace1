/*
 * Keeps an enabled flag and an optional name, defaulting to false and null. When a presence bit in
 * seen1 is clear, the hidden constructor falls back to these defaults instead of throwing. The
 * companion's write emits fields that differ from their defaults. getSerializer hands out
 * PreferencesSerializer, which routes through write and the field constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Ft
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Ht
import c.b.d.Hv
import kotlin.jvm.JvmStatic

@FA
data class Preferences(var enabled: Boolean=false, var name: String?=null) {
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, enabled: Boolean, name: String?, serializationConstructorMarker: Ht?) :
        this(if ((seen1 and 1) != 0) enabled else false, if ((seen1 and 2) != 0) name else null)

    override fun toString(): String = Companion.strings[1] + enabled.toString() + Companion.strings[0] + name + ""
    companion object {
        private val strings: Array<String> = decodeStrings(0x5d, intArrayOf(84, 43, 67, 115, 10, 17, 93), Triple("", 11, 44), Triple("", 6, 71))
        @JvmStatic fun write(self: Preferences, output: Gl, serialDesc: FL){
            
            // A field equal to its default is skipped unless output.a(serialDesc, index) returns
            // true, so enabled = false is normally not written.
            if(self.enabled != false || output.a(serialDesc, 0)) output.a(serialDesc, 0, self.enabled)
            if(self.name != null || output.a(serialDesc, 1)) output.b(serialDesc, 1, Hv.b, self.name)
            
        }

        fun getSerializer(): Ft<Preferences> {
            return PreferencesSerializer
        }
        
    }
    }

// Decodes the string table: each blob holds segments, every segment after the first prefixed by its length.
private fun decodeStrings(mask: Int, table: IntArray, vararg blobs: Triple<String, Int, Int>): Array<String> {
    val out = ArrayList<String>()
    for ((blob, firstLength, key) in blobs) {
        var length = firstLength
        var pos = 0
        while (true) {
            val chars = blob.substring(pos, pos + length).toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
            // Character i is XORed with key xor table[i % 7], so the seven table values repeat:
            // the eighth character uses table[0] again. Single-character segments are also XORed
            // with mask first.
            for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            out += String(chars).intern()
            pos += length
            if (pos >= blob.length) break
            length = blob[pos].code
            pos++
        }
    }
    return out.toTypedArray()
}
