/*
 * Parses a request with RequestParser and hands the result to the first receiver from
 * ProtocolHandler.getHandlers that matches it. A request that fails to parse is passed to W7.i.d
 * with the request text appended and goes no further. A parsed request is passed to W7.i.b with
 * its describe() text before dispatch. Fixed message prefixes are decoded once into a companion
 * table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class LookupDispatchTask(private val handler: ProtocolHandler, private val request: fR) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke(): Unit {
        this.dispatch()
    }

    public fun dispatch() {
        val parsed = RequestParser.parse(this.request)
        if (parsed == null) {
            W7.i.d("${strings[0]}$request")
            return
        }
        W7.i.b("${strings[1]}${parsed.describe()}")
        // the first receiver that accepts the request handles it
        for (receiver in ProtocolHandler.getHandlers(handler)) {
            // If no receiver matches, the loop ends and the request is dropped without any further
            // call.
            if (receiver.matches(parsed)) {
                receiver.handle(parsed)
                return
            }
        }
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }

        // Decodes the packed string table chunk by chunk
        init {
            val packed = ""
            val length = packed.length
            // '%'.code is 37, the length of the first chunk.
            var chunkLength = '%'.code
            var count = 0
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(38, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // This applies only to one-char chunks, xoring them with 0x70 before the
                // positional decode.
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 117
                    1 -> 32
                    2 -> 18
                    3 -> 108
                    4 -> 72
                    5 -> 126
                    else -> 112
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
