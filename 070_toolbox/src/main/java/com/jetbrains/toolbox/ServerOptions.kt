package com.jetbrains.toolbox

import c.b.Go
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import kotlin.jvm.vO

/**
 * Represents nested server related configuration options.
 */
@Gs
data class ServerOptions constructor(
    /**
     * Indicates whether the server is enabled
     */
    @Go
    val enabled: Boolean = true,

    /**
     * Indicates whether the server is secured
     */
    @Go
    val secure: Boolean = true,

    /**
     * The server host name
     */
    @Go
    val host: String = "",

    /**
     * The server path
     */
    @Go
    val path: String = "",
) {

    override fun toString(): String {
        // The base string builder
        val sb = StringBuilder()
        // Append the flags
        sb.apply {
            append(strings[8])
            append(enabled)
            append(strings[0])
            append(secure)
        }
        // Append host and path
        sb.append(strings[11]).append(host).append(strings[7]).append(path).append("")

        return sb.toString()
    }

    companion object {
        // Decoded from two segments of length-prefixed entries
        private val strings = arrayOfNulls<String>(13).also {
            var curr = 0
            var data = ""
            var length = 32
            var state = 95
            var second = false
            var pos = -1
            while (true) {
                pos++
                it[curr++] = decode(state, unmask(data.substring(pos, pos + length)))
                pos += length
                if (pos < data.length) {
                    // The next entry's length precedes it
                    length = data[pos].code
                } else if (!second) {
                    second = true
                    data = ""
                    length = 19
                    state = 77
                    pos = -1
                } else {
                    break
                }
            }
        }

        /**
         * Serializes all elements of [self] with this record output.
         *
         * @param output the output the elements are written to
         */
        @vO
        fun write(self: ServerOptions, output: Hd, serialDesc: GD) {
            with(output) {
                a(serialDesc, 0, self.enabled)
                a(serialDesc, 1, self.secure)
                a(serialDesc, 2, self.host)
                a(serialDesc, 3, self.path)
            }
        }

        private fun unmask(s: String): CharArray {
            val values = s.toCharArray()
            // Single characters carry an extra mask
            if (values.size < 2) {
                values[0] = (values[0].code xor 0x48).toChar()
            }
            return values
        }

        private fun decode(state: Int, values: CharArray): String {
            var iState = 0
            while (iState < values.size) {
                values[iState] = (values[iState].code xor (state xor when (iState % 7) {
                    0 -> 110
                    1 -> 92
                    2 -> 85
                    3 -> 36
                    4 -> 19
                    5 -> 119
                    else -> 72
                })).toChar()
                iState++
            }
            return String(values).intern()
        }
    }
}
