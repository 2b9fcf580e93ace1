/*
 * Turns actions on an AppContext into calls on the InstallContext for the item's location.
 * Opening, revealing and dispatching each record an event, labelled with an entry from a decoded
 * string table. Deleting calls remove instead. The table is built once, in the companion
 * initializer, from two packed sources and read at fixed positions.
 */
package com.jetbrains.toolbox

class ItemActions
    (private val repository: Request, private val notifier: InstallContext) {

    
    fun openItem(item: AppContext) {
        notifier.historyFor(item.location)
                .recordEvent(item, strings[1])
    }

    
    fun deleteItem(item: AppContext) {
        notifier.remove(item.location)
    }

    
    fun revealItem(item: AppContext) {
        notifier.historyFor(item.location)
                .recordEvent(item, strings[4])
    }

    
    // isKeyDown defaults to true, which picks strings[7]; false picks strings[0]. Both the history
    // lookup and the recorded event use the items argument.
    fun dispatchItem(item: AppContext, items: AppContext, isKeyDown: Boolean = true) {
        notifier.historyFor(items.location)
                .recordEvent(items, if (isKeyDown) strings[7] else strings[0])
    }

    companion object {

        private val strings: Array<String>

        // Decodes the string table from two packed sources, each chunk prefixed by its length.
        init {
            // There are eleven slots, and the unchecked cast at the end assumes the two sources
            // together fill every one of them.
            val decoded = arrayOfNulls<String>(11)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 9
            var index = -1
            outer@ while (true) {
                var key = 86
                ++index
                // Each chunk is a length char followed by that many chars. With chunkLength 9 the
                // first chunk is [0, 9), the next length is read at 9, and ++index moves the next
                // start to 10.
                var chunk = source.substring(index, index + chunkLength)
                var secondTable = false
                while (true) {
                    decoded[count++] = decodeString(key, decodeChars(chunk))
                    index += chunkLength
                    if (secondTable) {
                        if (index < length) {
                            chunkLength = source[index].toInt()
                        } else {
                            break@outer
                        }
                    } else {
                        if (index < length) {
                            // The character code itself is the next chunk's length, and
                            // continue@outer restarts with key 86.
                            chunkLength = source[index].toInt()
                            continue@outer
                        }
                        // Once the first source is used up, decoding switches to the second source
                        // with key 77 and a first chunk of 4 chars. secondTable then makes the end
                        // of that source end the whole loop.
                        source = ""
                        length = source.length
                        chunkLength = 4
                        index = -1
                    }
                    key = 77
                    ++index
                    chunk = source.substring(index, index + chunkLength)
                    secondTable = true
                }
            }
            strings = decoded as Array<String>
        }

        

        private fun decodeChars(s: String): CharArray {
            val toCharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                // Only one-char chunks get this extra xor with 42, applied before the positional
                // pass.
                toCharArray[0] = (42 xor toCharArray[0].toInt()).toChar()
                return toCharArray
            }
            return toCharArray
        }

        

        private fun decodeString(key: Int, delegate: CharArray): String {
            var i = 0
            val length = delegate.size
            while (length > i) {
                val mask = when (i % 7) {
                    4 -> 66
                    3 -> 32
                    0 -> 33
                    1 -> 34
                    2 -> 54
                    5 -> 48
                    else -> 42
                }
                // Integer.hashCode of an int returns that int, so each char is xored with key xor
                // mask. For example, 86 xor 33 = 119 at position 0 of a first-source chunk.
                delegate[i] = Integer.hashCode((key xor mask) xor (delegate[i]).toInt()).toChar()
                ++i
            }
            return String(delegate).intern()
        }
    }


}
