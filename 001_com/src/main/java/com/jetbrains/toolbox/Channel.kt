/*
 * Holds one channel's directory, application id, channel id and detected and installing flags as
 * an immutable value. Equality and hashing cover all five fields, so equal channels work as the
 * same map or set key. A class-level string table is built once, and its second entry is put
 * before the directory in toString.
 */
package com.jetbrains.toolbox

import java.io.File

class Channel(
    private val detected: Boolean,
    private val dir: File,
    private val applicationId: String,
    private val channelId: String,
    private val installing: Boolean
) {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 16
            var pos = -1
            var seed = 3
            var secondPart = false
            while (true) {
                // Pre-incrementing skips the length char, so each substring starts just after it.
                pos++
                table[count++] = decode(seed, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    secondPart = true
                    data = ""
                    length = data.length
                    chunk = 15
                    pos = -1
                    seed = 10
                } else {
                    break
                }
            }
            table
        }

        /**
         * Only a one-character value gets an extra XOR with 0x17 before decode applies its own
         * keys; longer values pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the seed XOR a key chosen by its index modulo 7, so the keys
         * repeat every seven chars. For example, index 8 gives 8 % 7 = 1, key 116, and with seed 3
         * the mask is 3 xor 116 = 119. Results are interned, so equal strings share one instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 78
                    1 -> 116
                    2 -> 124
                    3 -> 104
                    4 -> 17
                    5 -> 60
                    else -> 23
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun getDetected(): Boolean = detected
    fun getDir(): File = dir
    fun getApplicationId(): String = applicationId
    fun getChannelId(): String = channelId
    fun getInstalling(): Boolean = installing
    override fun toString(): String = (strings[1]) + (dir)
    /**
     * The fields are mixed in declaration order with a factor of 31 per step, over the same fields
     * equals compares, so equal channels always hash alike.
     */
    override fun hashCode(): Int {
        var hash: Int = if (detected) 1 else 0
        if (hash == 1) hash = 1 else hash = 0
        hash = hash * 31 + dir.hashCode()
        hash = hash * 31 + applicationId.hashCode()
        hash = hash * 31 + channelId.hashCode()
        hash = hash * 31 + if (installing) 1 else 0
        return hash
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        else if (other !is Channel) return false
        if (this.detected != (other as Channel).detected) return false
        if (this.dir != other.dir) return false
        if (this.applicationId != other.applicationId) return false
        if (this.channelId != other.channelId) return false
        if (this.installing != other.installing) return false
        return true
    }
}
