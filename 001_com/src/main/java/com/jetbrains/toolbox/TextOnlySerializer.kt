/*
 * Converts RemoveDefaultOpenItem to and from a structure with one string field at index 0. The
 * init block decodes a five-entry string table, naming the descriptor with entry 1 and its only
 * element with entry 2. serialize delegates the field writing to RemoveDefaultOpenItem.writeSelf
 * inside an opened composite and closes that composite afterwards. deserialize reads the field
 * itself and notes in a bit mask whether it was found.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object TextOnlySerializer : HJ<RemoveDefaultOpenItem> {
    private val strings: Array<String>

    override val descriptor: GB

    init {
        // Unpacks the string table from two blobs of length-prefixed chunks, each blob with its own key
        val decoded = Array(5) { "" }
        var count = 0
        var blob = ""
        var blobLength = "".length
        var chunkLength = '\u0005'
        var offset = -1
        var key = 117
        var secondBlob = false
        while (true) {
            offset++
            decoded[count++] = blob.substring(offset, offset + chunkLength.toInt()).toCharBuffer().xorDecode(key)
            offset += chunkLength.toInt()
            if (offset < blobLength) {
                chunkLength = blob[offset]
                continue
            }
            if (secondBlob) break
            blob = ""
            blobLength = "".length
            chunkLength = '\u0007'
            offset = -1
            key = 102
            secondBlob = true
        }
        strings = decoded
        // The element count 1 matches the single element added on the next line and the only
        // index, 0, that deserialize reads.
        val serialDescriptor = H5(strings[1], this, 1)
        serialDescriptor.a(strings[2], false)
        descriptor = serialDescriptor
    }

    /**
     * A single entry, matching the single string field.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b)

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: RemoveDefaultOpenItem) = encoder.b(descriptor).run {
        RemoveDefaultOpenItem.writeSelf(value, this, descriptor)
        this.a(descriptor)
    }

    override fun deserialize(decoder: Hd): RemoveDefaultOpenItem {
        val descriptor0 = descriptor
        val stringsCache = StringCache.current()
        var seen0 = 0
        var field0: String? = null
        var decove = false
        val inputComposite = decoder.e(descriptor0)
        if (inputComposite.b()) {
            field0 = inputComposite.i(descriptor0, 0)
            // Int.MAX_VALUE marks the field as read when the fixed-order branch ran.
            seen0 = Int.MAX_VALUE
            decove = stringsCache == null
        }
        if (!decove) loop@ while (true) {
            val index = inputComposite.b(descriptor0)
            when (index) {
                -1 -> {}
                0 -> {
                    field0 = inputComposite.i(descriptor0, 0)
                    seen0 = seen0 or 0b1
                    if (stringsCache == null) continue@loop
                }
                else -> throw bo(index)
            }
            // Any index that reaches this point ends the loop, so at most one element is read
            // unless index 0 continued above.
            break@loop
        }
        inputComposite.a(descriptor0)
        return RemoveDefaultOpenItem(seen0, field0, null)
    }

    private fun CharArray.xorDecode(modifier: Int): String {
        forEachIndexed { index, c ->
            this[index] = c.toInt().xor(
                    when (index % 7) {
                        // Each position's value is chosen by index % 7 and XORed with modifier, so
                        // positions 0, 7 and 14 all use this first entry.
                        0 -> 9
                        1 -> 53
                        2 -> 41
                        3 -> 73
                        4 -> 30
                        5 -> 107
                        else -> 54
                    } xor modifier).toChar()
        }
        return String(this).intern()
    }

    private fun String.toCharBuffer(): CharArray = this.toCharArray().apply { if (size < 2) set(0, this[0].toInt().xor(54).toChar()) }
}
