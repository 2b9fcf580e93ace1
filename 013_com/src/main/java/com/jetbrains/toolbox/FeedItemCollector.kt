/*
 * Builds a list of small feed objects from a collection of nodes and stores it under one key of a
 * target object. invoke walks each element of items and casts it to ZgR. It reads a nested object
 * from the element, and when that object is non-empty it copies one of its values into a new
 * single-entry object. The collected objects are written into the target as a node array. Keys
 * come from a message table built once when the companion is initialised and shared by every call.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zgp
import kotlin.jvm.internal.Lambda

internal class FeedItemCollector(
    private val outer: UpdateManager,
    private val feed: FileEntry,
    private val items: Zgp
) : Lambda<Unit>(1), Function1<Zga, Unit> {
    companion object {
        // Decodes the obfuscated message table, stored in two parts with different keys.
        private val messages: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var key = 23
            var data = ""
            var length = data.length
            var chunk = 8
            var index = -1
            var secondPart = false
            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (!secondPart) {
                    secondPart = true
                    key = 98
                    data = ""
                    length = data.length
                    chunk = 4
                    index = -1
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Only a one-character chunk is changed here, by xor with 7; longer chunks pass to decode
         * unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask that repeats every 7 positions; with key 23,
         * position 0 uses 23 xor 20 = 3. The result is interned, so equal strings share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 30
                    2 -> 1
                    3 -> 53
                    4 -> 92
                    5 -> 89
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }

    override operator fun invoke(target: Zga) {
        val releaseBuild = InstalledTool.isRelease()
        val feedItems = ArrayList<Zga>()

        for (element in this.items) {
            // The cast throws ClassCastException if an element is not a ZgR.
            val node = element as ZgR
            val productInfo = asObjectOrEmpty(asObjectOrEmpty(node).Zc(messages[2]))
            // In a release build the loop stops at the first element, after its lookup but before
            // anything is added, so the target receives an empty array.
            if (releaseBuild) {
                break
            }

            val item: Zga? = if (!isNullOrEmpty(productInfo)) {
                // messages[3] is the key of the new single-entry object, and messages[1] chooses
                // which value of productInfo it carries.
                objectOf(messages[3] to productInfo.Zc(messages[1]))
            } else {
                null
            }

            if (item != null) {
                feedItems.add(item)
            }
        }

        target.Za(messages[0], toNodeArray(feedItems))
    }
}
