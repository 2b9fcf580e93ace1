/*
 * Holds a user and password pair. The hidden constructor requires both fields and throws if either
 * presence bit is clear. The companion's write emits both fields by index. toString and the error
 * messages pull their text from a string table that the private decoder builds.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Ht
import kotlin.jvm.JvmStatic

@FA
data class Credentials(val user: String, val password: String) {
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, user: String?, password: String?, serializationConstructorMarker: Ht?) : this(
        if ((seen1 and 1) == 0) throw bm(Companion.strings[6]) else user!!,
        if ((seen1 and 2) == 0) throw bm(Companion.strings[3]) else password!!
    )

    override fun toString(): String = Companion.strings[7] + user + Companion.strings[2] + password + ""
    companion object {
        private val strings: Array<String> = decodeStrings(0x4a, intArrayOf(56, 122, 117, 15, 53, 99, 74), Triple("", 10, 85), Triple("", 26, 98))
        @JvmStatic fun write(self: Credentials, output: Gl, serialDesc: FL){
            
            // Both fields are written every time: user at index 0, then password at 1.
            output.a(serialDesc, 0, self.user)
            output.a(serialDesc, 1, self.password)
            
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
            for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            out += String(chars).intern()
            pos += length
            if (pos >= blob.length) break
            // The character after a segment gives the next length. With firstLength 3 and an
            // 8-character blob, chars 0–2 form one string, char 3 holds 4, and chars 4–7 form the
            // next.
            length = blob[pos].code
            pos++
        }
    }
    return out.toTypedArray()
}
