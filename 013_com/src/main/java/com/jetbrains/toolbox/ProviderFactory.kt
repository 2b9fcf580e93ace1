/*
 * Singleton that builds a two-entry string table when first used and chooses a ToolboxLogger for
 * the running platform. name returns the table's second entry. create checks Linux, Windows and
 * Mac in that order and otherwise returns a TinylogSink.
 */
package com.jetbrains.toolbox

object ProviderFactory {
    private val strings: Array<String>

    // Decodes the string table with key 92
    init {
        val obfuscatedStrings = arrayOfNulls<String>(2)
        var obfuscatedStringsIndex = 0
        val brokenString = ""
        var chunkLength = 5
        var decodedStartIndex = -1
        while (true) {
            decodedStartIndex++
            val chunk = brokenString.substring(decodedStartIndex, decodedStartIndex + chunkLength).toCharArray()
            // One-character chunks get an extra XOR with 0x33 before decoding with key 92.
            if (chunk.size < 2) chunk[0] = (chunk[0].code xor 0x33).toChar()
            obfuscatedStrings[obfuscatedStringsIndex++] = decodeString(92, chunk)
            decodedStartIndex += chunkLength
            // Runs a single pass: the loop ends once the index reaches the source's end. Otherwise
            // the next character gives the next chunk's length.
            if (decodedStartIndex >= brokenString.length) break
            chunkLength = brokenString[decodedStartIndex].code
        }

        @Suppress("UNCHECKED_CAST")
        strings = obfuscatedStrings as Array<String>
    }

    /**
     * Uses the same in-place scheme as ChannelDescriptor's decoder, but with its own seven
     * constants cycled by index modulo 7.
     */
    private fun decodeString(
        startIndex: Int,
        decodedChars: CharArray,
    ): String {
        for (j in decodedChars.indices) {
            val obj1 = decodedChars[j]
            decodedChars[j] =
                (
                    (
                        (startIndex) xor
                            obj1.code xor
                            when (j % 7) {
                                0 -> 84
                                1 -> 107
                                2 -> 37
                                3 -> 61
                                4 -> 81
                                5 -> 24
                                else -> 51
                            }
                    )
                ).toChar()
        }
        return String(decodedChars).intern()
    }

    val name: String
        get() = strings[1]

    /**
     * The first matching platform check wins; only the Windows branch uses eventHub.
     */
    fun create(eventHub: EventHub): ToolboxLogger {
        return when {
            PlatformInfo.isLinux() -> NotificationSender()
            PlatformInfo.isWindows() -> ForwardingLogSink(eventHub)
            PlatformInfo.isMac() -> MacNotifier()
            else -> TinylogSink()
        }
    }
}
