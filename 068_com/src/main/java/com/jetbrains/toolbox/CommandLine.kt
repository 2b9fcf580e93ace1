/*
 * Turns the process arguments into typed flags and values. Option names come from lookupStrings, a
 * table the companion builds once with unpack and XOR routines, and each property picks its option
 * by table index. Flag properties only test presence, while valued properties read the token after
 * the option through getArgumentValue and fall back to empty, zero or null. An unknown graphics
 * API value prints hints from a second table in GraphicsApiStrings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import java.util.Locale

class CommandLine(val arguments: Array<String>) {

    companion object {
        /**
         * The order of entries fixes which option each property reads, since every getter indexes
         * into this table.
         */
        private val lookupStrings: Array<String> = unpackStrings()

        // The option names are packed into two scrambled chunks, each segment prefixed by its length.
        private fun unpackStrings(): Array<String> {
            // Seventeen slots, one per decoded segment; the unchecked cast below relies on every
            // slot being filled.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // Length of the first segment; each later length is read from the character just
            // before its segment.
            var segmentLength = 14
            var index = -1
            var key = 110
            var lastChunk = false
            // Each pass decodes one segment and reads the next length. When the first chunk runs
            // out, the state resets to the second chunk with its own first length and key, and
            // running out of that chunk ends the loop.
            while (true) {
                // Index sits one before the segment, so this step skips the length character, or
                // moves to 0 at a chunk start.
                index++
                strings[count++] = decode(key, scramble(packed.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < packedLength) {
                    segmentLength = packed[index].code
                } else if (lastChunk) {
                    break
                } else {
                    lastChunk = true
                    packed = ""
                    packedLength = "".length
                    segmentLength = 6
                    index = -1
                    key = 32
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character segment gets this extra XOR; longer segments pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions and is combined with the chunk key: with
                // key 110, index 0 uses 110 xor 13 = 99, and index 7 uses it again.
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 19
                    2 -> 11
                    3 -> 53
                    4 -> 106
                    5 -> 19
                    else -> 50
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded name share the pooled instance of any equal string.
            return String(chars).intern()
        }
    }

    fun canBeOption(option: String) = option.startsWith("")
    fun hasOption(option:String) = true
    private fun getArgumentValue(arguments: Array<String>, arg: String) = getArgumentValue(arguments, arg, { it })
    /**
     * Uses the first occurrence of arg and converts the token right after it. For [a, b] and arg
     * a, index 0 lies in 0 until 1, so b is converted. An absent arg, or one in last place, gives
     * null.
     */
    private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String) -> T): T? {
        val indexOfArgument = arguments.indexOf(arg)

        return if (indexOfArgument in 0 until arguments.size - 1) {
            convert(arguments[indexOfArgument + 1])
        } else null
    }

    val isDebug
        get() = arguments.contains(lookupStrings[2])

    val isLoggingEnabled
        get() = true

    /**
     * A complete enterprise auth request also counts as minimized start.
     */
    val isMinimize
        get() = arguments.contains(lookupStrings[11]) ||
                enterpriseAuthRequest != null

    val isUpdateFailed
        get() = arguments.contains(lookupStrings[12])

    val isWindowMode
        get() = arguments.contains(lookupStrings[16])

    val isUninstallMode
        get() = arguments.contains(lookupStrings[3])

    val isInstallMode
        get() = arguments.contains(lookupStrings[7])

    val isIntegrateIntoSystem
        get() = arguments.contains(lookupStrings[5])

    /**
     * Empty when the option is missing or is the last argument.
     */
    val installTarget: String
        get() = getArgumentValue(arguments, lookupStrings[14]) ?: ""

    val customLogPath: String
        get() = getArgumentValue(arguments, lookupStrings[9]) ?: ""

    /**
     * "123" gives 123; "12a", an empty value or a missing option give 0.
     */
    val waitForPid: Long
        get() = getArgumentValue(arguments, lookupStrings[0], { numberValue ->
            if (numberValue.isNotEmpty() && numberValue.all { it.isDigit() }) {
                numberValue.toLong()
            } else {
                null
            }
        }) ?: 0L

    /**
     * Built only when all three options have a following value; any missing one makes the nested
     * lets return null.
     */
    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() =
            getArgumentValue(arguments, lookupStrings[10])?.let { stateFile ->
            getArgumentValue(arguments, lookupStrings[1])?.let { callbackId ->
                getArgumentValue(arguments, lookupStrings[13])?.let { securityToken ->
                    EnterpriseIntelliJAuthRequest(stateFile,
                        callbackId,
                        securityToken)
                }
            }
        }

    /**
     * Locale.ROOT keeps the case-insensitive match independent of the default locale. A missing
     * option gives null silently, and an unmatched value gives null after the hints.
     */
    val graphicsApi: GraphicsApi?
        get() = getArgumentValue(arguments, lookupStrings[6]) { graphicsApiArgument: String? ->
            val graphicsApi = GraphicsApi.AVAILABLE
                .firstOrNull { it.name.lowercase(Locale.ROOT) == graphicsApiArgument?.lowercase(Locale.ROOT) }

            if (graphicsApiArgument != null && graphicsApi == null) {
                // Prints the unknown value, a heading line, then one line per available API name,
                // all to standard output.
                println("${GraphicsApiStrings.lookupStrings[3]}$graphicsApiArgument")
                println(GraphicsApiStrings.lookupStrings[0])
                GraphicsApi.AVAILABLE.forEach {
                    println("${GraphicsApiStrings.lookupStrings[2]}${it.name}")
                }
            }

            graphicsApi
        }

    /**
     * Keeps the five hint messages in a separate table with its own lengths, keys and masks, built
     * on first access to the object.
     */
    private object GraphicsApiStrings {
        val lookupStrings: Array<String> = unpackStrings()

        // The messages are packed into two scrambled chunks, each segment prefixed by its length.
        private fun unpackStrings(): Array<String> {
            val strings = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var segmentLength = 17
            var index = -1
            var key = 60
            var lastChunk = false
            while (true) {
                index++
                strings[count++] = decode(key, scramble(packed.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < packedLength) {
                    segmentLength = packed[index].code
                } else if (lastChunk) {
                    break
                } else {
                    lastChunk = true
                    packed = ""
                    packedLength = "".length
                    segmentLength = 39
                    index = -1
                    key = 99
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            // As in the companion, only one-character segments get the extra XOR, here with 0x45.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 34
                    2 -> 81
                    3 -> 70
                    4 -> 27
                    5 -> 106
                    else -> 69
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
