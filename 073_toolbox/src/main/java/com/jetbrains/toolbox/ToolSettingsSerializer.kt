/*
 * Serializes and deserializes MarkHiddenAction values through a two-element descriptor that is
 * built in init from the decoded string table. serialize opens an output for the descriptor, lets
 * MarkHiddenAction.write emit the fields and then closes it. deserialize reads projectId at index
 * 0 and hidden at index 1, setting bits 1 and 2 of seen1 as it goes. It passes that mask to the
 * MarkHiddenAction constructor. FlowMarker.value() decides whether the reading loop keeps going
 * after a field.
 */
package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object ToolSettingsSerializer : GT<MarkHiddenAction> {
    override val descriptor: FL

    override fun serialize(encoder: Gp, obj: MarkHiddenAction) {
        val output = encoder.b(descriptor)

        MarkHiddenAction.write(obj, output, descriptor)

        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): MarkHiddenAction {
        var seen1 = 0
        var projectId: String? = null
        val marker = FlowMarker.value()

        var hidden = false
        val input = decoder.e(descriptor)

        // A sequential read skips the index loop only while the marker is set
        var finished = false
        // When input.b() is true, both fields are read in index order and seen1 is set to all
        // bits, 0x7FFFFFFF. The loop below then runs only if the marker is null.
        if (input.b()) {
            projectId = input.i(descriptor, 0)

            hidden = input.a(descriptor, 1)
            seen1 = 0x7FFFFFFF
            finished = marker != null
        }
        if (!finished) {
            while (true) {
                // An index of -1 ends reading, and 0 or 1 selects a field. Any other index throws
                // bn with that index.
                val index = input.b(descriptor)

                when (index) {
                    -1 -> break
                    0 -> {
                        projectId = input.i(descriptor, 0)

                        // Bit 1 marks projectId. With a non-null marker the loop asks for the next
                        // index. Otherwise control falls through and also reads hidden.
                        seen1 = seen1 or 0x1
                        if (marker != null) continue
                    }
                    1 -> {}
                    else -> throw bn(index)
                }
                hidden = input.a(descriptor, 1)

                seen1 = seen1 or 0x2
                // With a null marker, the loop stops after reading hidden once.
                if (marker == null) break
            }
        }
        input.a(descriptor)

        // The descriptor is closed before the object is built. The trailing null is passed in the
        // marker slot.
        return MarkHiddenAction(seen1, projectId, hidden, null)
    }

    override fun a(): Array<Ft<*>> {
        // There are two entries, matching the two elements added to the descriptor.
        return arrayOf(Hv.b, GN.b)
    }

    private val strings: Array<String>

    init {
        // The string table is stored as length-prefixed chunks in two parts, each with its own key
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var source = ""
        var length = source.length
        var chunk = 11
        var pos = -1
        var key = 22
        var lastPart = false
        while (true) {
            pos++
            decoded[count++] = decodeString(key, decodeChars(source.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = source[pos].code
                continue
            }
            if (lastPart) break
            source = ""
            length = source.length
            chunk = 7
            pos = -1
            key = 120
            lastPart = true
        }

        strings = decoded as Array<String>

        // The descriptor has to be built after strings, because its name and element names come
        // from the table.
        descriptor = He(strings[5], this, 2).apply {
            a(strings[0], false)
            a(strings[2], false)
        }
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    private fun decodeString(key: Int, s: CharArray): String {
        for (i in s.indices) {
            val c = s[i]
            // For example, with key 22 at index 0 the effective mask is 22 xor 23 = 1.
            val mask = when (i % 7) {
                0 -> 23
                1 -> 115
                2 -> 1
                3 -> 107
                4 -> 11
                5 -> 72
                else -> 80
            }

            s[i] = (c.code xor (key xor mask)).toChar()
        }

        return String(s).intern()
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()

        // A one-character string gets xor 80, the same value as the last mask slot, before
        // decodeString runs.
        if (cs.size < 2) cs[0] = (cs[0].code xor 80).toChar()

        return cs
    }
}
