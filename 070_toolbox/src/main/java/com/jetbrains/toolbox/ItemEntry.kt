package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File

/**
 * [BaseImageItem] that pairs the base application of a [PatchApplier2] with a file.
 *
 * @property patchApplier the [PatchApplier2] this entry belongs to.
 */
class ItemEntry(val patchApplier : PatchApplier2, file : File) : BaseImageItem {
    override val file : File = file

    /**
     * Metadata descriptor of the owner's base application, taken when the entry is created.
     */
    override val item : PluginDescriptor = patchApplier.app.item

    /**
     * Returns a diagnostic string built from the owner's base application, target and patches.
     *
     * @return a string representation suitable for logging and diagnostics
     */
    override fun toString() : String =
        "${strings[0]}${patchApplier.app}${strings[1]}${patchApplier.target}${strings[2]}${patchApplier.patches})"

    companion object {
        private val strings : Array<String> = unpack()

        // Splits the packed literal into length-prefixed chunks and decodes each of them.
        @Suppress("UNCHECKED_CAST")
        private fun unpack() : Array<String> {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = 27
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(15, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length)
                    break
                chunkLength = packed[pos].code
            }
            return result as Array<String>
        }

        private fun prepareChars(s : String) : CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 0x76).toChar()
            return cs
        }

        private fun decode(key : Int, cs : CharArray) : String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 114
                    2 -> 48
                    3 -> 4
                    4 -> 88
                    5 -> 46
                    else -> 118
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
