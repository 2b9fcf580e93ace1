package com.jetbrains.toolbox.cache

/**
 * Supplies a name made of a fixed prefix followed by the owner's string form
 */
internal class KeyNameSupplier(private val owner: CacheEntry) : () -> String {
    override fun invoke(): String {
        return buildName()
    }

    /**
     * Constructs the name by prepending the prefix to the CacheEntry's toString output
     *
     * @return Full name string
     */
    fun buildName(): String {
        return "$prefix$owner"
    }

    companion object {
        private val prefix: String = decodeString(36, "")

        private fun decodeString(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            val keyStream = intArrayOf(41, 54, 33, 52, 114, 67, 70)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor keyStream[i % keyStream.size])).toChar()
            }
            return String(chars).intern()
        }
    }
}
