/*
 * Converts ProjectOpen to and from a two-field structure, with a string at index 0 and a
 * JsonObject at index 1 handled by JsonObjectSerializer. Initialization decodes a six-entry string
 * table. It then takes the descriptor name from entry 2 and the element names from entries 0 and
 * 3. serialize opens a composite with that descriptor, lets ProjectOpen.writeSelf write the fields
 * and then closes it. deserialize reads the fields back and records each one it finds in a bit
 * mask before building the object.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object TextJsonObjectSerializer : HJ<ProjectOpen> {
    private val strings: Array<String>

    override val descriptor: GB

    init {
        // Unpacks the string table from two blobs of length-prefixed chunks, each blob with its own key
        val decoded = Array(6) { "" }
        var count = 0
        var blob = ""
        var blobLength = "".length
        var chunkLength = '\u0003'
        var offset = -1
        // This key is combined into every position of the first blob's chunks, and the second blob
        // switches to its own key below.
        var key = 18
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
            key = 8
            secondBlob = true
        }
        strings = decoded
        val serialDescriptor = H5(strings[2], this, 2)
        serialDescriptor.a(strings[0], false)
        serialDescriptor.a(strings[3], false)
        descriptor = serialDescriptor
    }

    /**
     * Two entries, one per field, where the second is the same JsonObjectSerializer that
     * deserialize uses for index 1.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b, JsonObjectSerializer)

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: ProjectOpen) = encoder.b(descriptor).run {
        ProjectOpen.writeSelf(value, this, descriptor)
        this.a(descriptor)
    }

    override fun deserialize(decoder: Hd): ProjectOpen {
        val stringsCache = StringCache.current()
        val descriptor0 = descriptor
        var seen0 = 0
        var field0: String? = null
        var field1: JsonObject? = null
        var decove = false
        val inputComposite = decoder.e(descriptor0)
        if (inputComposite.b()) {
            field0 = inputComposite.i(descriptor0, 0)
            field1 = inputComposite.a(descriptor0, 1, JsonObjectSerializer)
            // Setting the mask to Int.MAX_VALUE marks both fields as present after the fixed-order
            // read.
            seen0 = Int.MAX_VALUE
            decove = stringsCache == null
        }
        if (!decove) loop@ while (true) {
            val index = inputComposite.b(descriptor0)
            when (index) {
                -1 -> break@loop
                0 -> {
                    field0 = inputComposite.i(descriptor0, 0)
                    seen0 = seen0 or 0b1
                    if (stringsCache == null) continue@loop
                }
                1 -> {}
                else -> throw bo(index)
            }
            // The earlier field1 value is passed in as well, so a repeated index 1 hands the
            // previous object to the read.
            field1 = inputComposite.a(descriptor0, 1, JsonObjectSerializer, field1)
            seen0 = seen0 or 0b10
            if (stringsCache != null) break@loop
        }
        inputComposite.a(descriptor0)
        // The mask goes to the constructor along with the values, and it is 0b11 (3) when both
        // indices were seen.
        return ProjectOpen(seen0, field0, field1, null)
    }

    private fun CharArray.xorDecode(modifier: Int): String {
        forEachIndexed { index, c ->
            this[index] = c.toInt().xor(
                    when (index % 7) {
                        0 -> 121
                        1 -> 93
                        2 -> 59
                        3 -> 45
                        4 -> 83
                        5 -> 14
                        else -> 102
                    } xor modifier).toChar()
        }
        return String(this).intern()
    }

    /**
     * Before xorDecode runs, a single-character chunk gets an extra XOR with the same value as the
     * remainder-6 entry of xorDecode's table.
     */
    private fun String.toCharBuffer(): CharArray = this.toCharArray().apply { if (size < 2) set(0, this[0].toInt().xor(102).toChar()) }
}
