package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.serialization.ProxyState

/**
 * Represents an entry in the proxy cache. An instance of that class the can be referred to in places where is necessary
 * to inform that an item has a cached entry.
 */
internal class CacheEntry(
    private val label: String,
    private val handle: ServerContextHandle,
    private val descriptor: ProxyState
) : ProxyEntry {

    /**
     * Disposes the handle that is registered as proxy in the HttpServer and related resources
     */
    fun dispose() = handle.remove()


    override fun label(): String {
        return label
    }

    override fun descriptor(): ProxyState {
        return descriptor
    }


    override fun toString(): String {
        return strings[3] + handle + ')'
    }

    companion object {
        // String table decoded when the class is loaded
        private val strings: Array<String> = decodeTable()

        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 7
            var position = -1
            var key = 37
            var lastPart = false
            while (true) {
                position++
                table[index++] = decode(key, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 0xf
                position = -1
                key = 46
                lastPart = true
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 91
                    1 -> 63
                    2 -> 36
                    3 -> 81
                    4 -> 67
                    5 -> 83
                    else -> 11
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
