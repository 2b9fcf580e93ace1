/*
 * Pairs an SSL socket factory with a CertificateCheckingTrustManager as a value object. equals and
 * hashCode both use the two properties, so equal instances hash alike. toString places both
 * properties after labels from a four-entry string table, which the companion builds on first use
 * with the same two-block, seven-step xor scheme as the other files.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslConfig(val socketFactory: SSLSocketFactory, val config: CertificateCheckingTrustManager) {
    override fun toString(): String {
        // Uses entries 1 and 3 of the table as labels before each property.
        return "${strings[1]}$socketFactory${strings[3]}$config"
    }

    /**
     * Both properties are combined with multiplier 31 in the order that equals compares them.
     */
    override fun hashCode(): Int {
        var result = socketFactory.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SslConfig) return false

        // Equality rests on each property's own equals, so it is identity unless those types
        // override it.
        if (socketFactory != other.socketFactory) return false
        if (config != other.config) return false

        return true
    }

    companion object {
        private val strings: Array<String> = nullOutTheEnum()

        /**
         * Only a one-character string is first xored with 't'.
         */
        private fun MoshiJsonReader(str: String): CharArray {
            val ascii = str.toCharArray()
            if (ascii.size < 2) {
                ascii[0] = ascii[0].code.xor('t'.code).toChar()
            }
            return ascii
        }

        // Decodes the packed string table: each chunk is preceded by its length, the second block uses its own key.
        private fun nullOutTheEnum(): Array<String> {
            // The first block starts with chunk length 12 and key 37, the second with 13 and 91,
            // and the two together fill four entries.
            val array = arrayOfNulls<String>(4)
            var count = 0
            var frame: String = ""
            var spools: Int = frame.length
            var chunk = 12
            var help: Int = -1
            var sound = 37
            var move: Int = -1

            while (true) {
                help++
                val soul: String = frame.substring(help, help + chunk)
                val output: String = makeTalkAll(sound, MoshiJsonReader(soul))
                array[count++] = output
                help += chunk
                if (help < spools) {
                    chunk = frame[help].code
                    continue
                }
                if (move == 0) {
                    break
                }
                frame = ""
                spools = frame.length
                chunk = 13
                help = -1
                sound = 91
                move = 0
            }
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        /**
         * The mask for each character is sound xor a value chosen by index mod 7, so index 9 uses
         * the value for 2.
         */
        private fun makeTalkAll(sound: Int, tone: CharArray): String {
            val rest: Int = tone.size
            var index: Int = 0
            while (true) {
                if (rest <= index) {
                    return String(tone).intern()
                }
                val movie = when (index % 7) {
                    0 -> 63
                    1 -> 75
                    2 -> 68
                    3 -> 119
                    4 -> 112
                    5 -> 39
                    else -> 116
                }
                tone[index] = tone[index].code.xor(sound xor movie).toChar()
                index++
            }
        }

    }
}
