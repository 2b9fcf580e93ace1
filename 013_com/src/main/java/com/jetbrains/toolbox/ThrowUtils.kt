/*
 * Raises ToolboxException in three ways: wrapping one cause, attaching a list of causes as
 * suppressed ones, or merging a list of failures into one message. The merged message is joined
 * with a separator taken from a string table that is decoded when the object loads. throwCombined
 * picks throwWrapped or throwAll by the size of the list. Every public method returns Nothing.
 */
package com.jetbrains.toolbox

@SuppressWarnings("SpellCheckingInspection")
object ThrowUtils {
    private val strings: Array<String> = buildStrings()

    @JvmStatic
    fun throwWrapped(message: String, e: Throwable): Nothing = throw ToolboxException(message, e)

    @JvmStatic
    fun throwAll(message: String, exceptions: List<Throwable> = emptyList()): Nothing {
        val debugMode = InstalledTool.isDebug()
        val ex = ToolboxException(message)
        for (toolAction in exceptions) {
            ex.addSuppressed(toolAction)
            // In debug mode the loop stops after the first pass, so only exceptions[0] is
            // attached.
            if (debugMode) break
        }
        throw ex
    }

    @Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
    @JvmStatic
    fun throwCombined(exceptions: List<Throwable>): Nothing {
        val debugMode = InstalledTool.isDebug()
        if (exceptions.isEmpty()) {
            // throwAll returns Nothing, so the code below runs only for a non-empty list.
            throwAll(strings[5])
        }

        if (exceptions.size == 1) {
            val exception = exceptions.first()
            // A cause with no message falls back to a prefix from the table plus its class name.
            throwWrapped(exception.message ?: strings[1] + exception.javaClass.name, exception)
        }

        val messages = mutableListOf<String>()
        for (toolAction in exceptions) {
            val message = toolAction.message
            // In debug mode this exits before any add, so the joined message is empty.
            if (debugMode) break
            if (message != null) {
                messages.add(message)
            }
        }

        throwAll(messages.joinToString(strings[4]), exceptions)
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildStrings(): Array<String> {
        // Seven slots, filled in order; count keeps counting across both blobs.
        val result = arrayOfNulls<String>(7)
        var count = 0
        // each blob holds length-prefixed chunks, decoded with the blob's own key
        for ((blob, firstLength, key) in listOf(Triple("", 7, 87), Triple("", 31, 86))) {
            var length = firstLength
            var pos = 0
            while (true) {
                result[count++] = decode(key, toKeyChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) break
                // The char right after a chunk holds the next chunk's length; the loop ends once
                // pos reaches the blob's end.
                length = blob[pos].code
                pos++
            }
        }
        return result as Array<String>
    }

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 94
                1 -> 4
                2 -> 72
                3 -> 22
                4 -> 122
                5 -> 11
                else -> 89
            }
            // At index 0 with key 87 the mask is 94, so the char is XORed with 87 xor 94 = 9.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
