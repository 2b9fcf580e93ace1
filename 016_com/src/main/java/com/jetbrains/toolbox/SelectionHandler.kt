/*
 * Turns a progress snapshot into a payload through the controller, stores it under a key from this
 * class's decoded table, and then calls updateFlags(true) on the controller's settings. Both steps
 * run on every call, with the store always before the flag update.
 */
package com.jetbrains.toolbox

internal class SelectionHandler(private val controller: ToolboxController) : (ProgressSnapshot) -> Unit {
    override fun invoke(args: ProgressSnapshot) {
        handle(args)
    }

    fun handle(args: ProgressSnapshot) {
        // The payload comes from controller.toPayloadFor, not from the snapshot directly, so the
        // controller decides its shape.
        controller.putResultFor(resultKey, controller.toPayloadFor(args))
        controller.settings.updateFlags(true)
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var sep = '\u0002'
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(61, toChars(data.substring(pos, pos + sep.code)))
                pos += sep.code
                if (pos >= length) break
                sep = data[pos]
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Single-character chunks carry an extra mask.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 101
                    1 -> 105
                    2 -> 64
                    3 -> 89
                    4 -> 115
                    5 -> 29
                    else -> 61
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val resultKey get() = str(1)
    }
}
