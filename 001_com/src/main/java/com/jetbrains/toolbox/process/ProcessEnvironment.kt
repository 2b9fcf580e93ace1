/*
 * Builds the environment a child process starts with by editing the map returned by
 * ProcessBuilder.environment() in place. When EnvironmentInfo.isEnabledLazy() holds, the inherited
 * variables are replaced by the map from Registry.getEnvironment(); otherwise, on arm64, prefixed
 * variables are renamed or deleted. One fixed entry from the string table is then set, and the
 * caller's extra variables are applied last, so they win on any clash. The string table is built
 * once, on first use of the object, through prepare and unscramble.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.EnvironmentInfo
import com.jetbrains.toolbox.Registry
import org.tinylog.kotlin.Logger

object ProcessEnvironment {
    // Decoded string table
    private val strings: Array<String> =
        run {
            // The loop fills these thirteen slots in order. The first chunk's length is set up
            // front, and each later chunk's length is the character just before it, which
            // position++ then skips.
            val elements = Array(13) { "" }

            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '-'.code
            var position = -1
            var key = 78
            var secondPart = false
            // The loop reads two data blocks, each with its own key and first-chunk length. After
            // the second block ends, secondPart stops the loop.
            while (true) {
                position++
                elements[index++] = unscramble(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = '\u0012'.code
                position = -1
                key = 60
                secondPart = true
            }

            elements
        }

    fun prepareEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
        val mutEnvironment = builder.environment()

        if (EnvironmentInfo.isEnabledLazy()) {
            // If reading the registry environment fails, the error is logged and the inherited
            // variables stay as they are. Flow then goes on to the common entries below.
            kotlin.runCatching { Registry.getEnvironment() }.apply {
                exceptionOrNull()?.let {
                    Logger.error(it, strings[0] + it.message)
                    return@apply
                }

                getOrThrow().let {
                    // This drops every inherited variable that the registry map lacks. The child
                    // then sees the registry set plus the entries added after this block.
                    mutEnvironment.keys.minus(it.keys).forEach(mutEnvironment::remove)
                    it.forEach { (key, value) -> mutEnvironment[key] = value }
                    mutEnvironment.putAll(it)
                    return@apply
                }
            }
        } else if (EnvironmentInfo.isArm64) {
            // Moves prefixed variables to their unprefixed names; a marker value removes the variable instead.
            mutEnvironment.keys.toList()
                .forEach { k ->
                    if(k.startsWith(strings[5])) {
                        // Iterating over the toList snapshot lets entries be removed and added
                        // inside the loop. A missing value is read as an empty string.
                        val v = mutEnvironment[k] ?: ""

                        mutEnvironment.remove(k)

                        val strippedK = k.removePrefix(strings[11])

                        if (v == strings[4]) {
                            Logger.info(strings[1] + strippedK)

                            mutEnvironment.remove(strippedK)
                        } else {
                            Logger.info(strings[3] + strippedK + strings[6] + v)

                            mutEnvironment[strippedK] = v
                        }
                    }
                }
        }

        // This entry is set before additionalEnvironment is applied, so a caller can still
        // override it.
        mutEnvironment[strings[7]] = strings[9]
        mutEnvironment.putAll(additionalEnvironment)

        return mutEnvironment
    }

    /**
     * A single-character chunk gets an extra XOR with 0x2a before unscramble. Longer chunks pass
     * through unchanged.
     */
    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key XOR a mask chosen by its index modulo 7. For key 78 at index 8,
     * 8 % 7 = 1 gives mask 79, so the combined XOR is 1. The result is interned, so equal entries
     * share one instance.
     */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 103
                1 -> 79
                2 -> 29
                3 -> 121
                4 -> 74
                5 -> 47
                else -> 42
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
