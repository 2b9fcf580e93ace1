/*
 * Picks a host from a map of proxy settings and adds it to a shared set, unless the host matches
 * an exclusion pattern. Every key, prefix, separator and the pattern come from fourteen strings
 * that the companion initializer decodes from two encoded blocks with different keys. The protocol
 * argument must be non-null but is not otherwise read.
 */
package com.jetbrains.toolbox

import kotlin.text.Regex

internal class ProxyHostCollector(private val hosts: MutableSet<String?>?) : Function2<String?, Map<String?, String?>?, Unit?> {
    override fun invoke(protocol: String?, info: Map<String?, String?>?) {
        collectHost(protocol!!, info!!)
    }

    fun collectHost(protocol: String, info: Map<String?, String?>) {
        val name = Environment.name
        val modeValue = info[strings[13]]
        // With a mode entry present, this proceeds only if the entry starts with strings[12]. With
        // no mode entry, it proceeds only when Environment.name is null.
        if (if (modeValue != null) modeValue.startsWith(strings[12]) else name == null) {
            // A missing setting under strings[0] ends the call without adding anything.
            val backendProxyPacUrlString = info[strings[0]] ?: return
            // If the setting starts with strings[6], the host comes from the strings[7] entry, cut
            // before the first strings[2]. Otherwise it comes from the setting itself, cut before
            // the first strings[8].
            val hostPort = if (backendProxyPacUrlString.startsWith(strings[6])) {
                // If the strings[7] entry is missing, the call returns without adding a host.
                val hostAndPort = info[strings[7]] ?: return
                hostAndPort.substring(
                    0,
                    hostAndPort.indexOf(strings[2])
                )
            } else {
                backendProxyPacUrlString.substring(
                    0,
                    backendProxyPacUrlString.indexOf(strings[8])
                )
            }
            // A host matching the pattern anywhere is left out, and the set keeps only one copy of
            // each host.
            if (!Regex(strings[3]).containsMatchIn(hostPort)) {
                hosts!!.add(hostPort.removeSuffix(""))
            }
        }
    }

    companion object {
        private var strings : Array<String> = emptyArray()

        init {
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 4
            var position = -1
            // The first block is decoded with key 97, and the second block with key 84.
            var key = 97
            var inSecondBlock = false

            // Each chunk is prefixed by its length; the strings are stored in two blocks with different keys
            while (true) {
                position++
                decoded[count++] = decodeString(key, toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength

                // While characters remain in the current block, this reads the next chunk length
                // and keeps decoding.
                if (position < encodedLength) {
                    chunkLength = encoded[position].code
                    continue
                }
                // When the second block ends, decoding stops. When the first block ends, the state
                // below switches to the second block's text, a starting length of 10 and key 84.
                // The count carries on, so the second block fills the slots after the first.
                if (inSecondBlock) break

                encoded = ""
                encodedLength = encoded.length
                chunkLength = 10
                position = -1
                key = 84
                inSecondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                // Only one-character chunks get this extra XOR with 0x4E.
                c[0] = (c[0].code xor 0x4E).toChar()
            }
            return c
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The pattern value comes from index % 7. For example, index 7 uses 0x69 again,
                // combined with the current block key.
                cs[index] = (cs[index].code xor (i xor when (index % 7) {
                    0    -> 0x69
                    1    -> 0x0A
                    2    -> 0x6A
                    3    -> 0x07
                    4    -> 0x43
                    5    -> 0x25
                    else -> 0x4E
                })).toChar()
            }
            return cs.concatToString().intern()
        }
    }
}
