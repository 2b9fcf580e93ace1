/*
 * Wraps a bound EventBus so that its launch method can be passed wherever a function taking a
 * no-argument callback is expected. Calling the adapter hands the callback to the bound bus. The
 * reflection members report EventBus as the owner and take the name and signature from a string
 * table that the companion builds once.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.EventBus
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Adapts the call.
 */
internal class FeedAdapter(eventBus: EventBus) : FunctionReference(1, eventBus), (() -> Unit) -> Unit {
    /**
     * The receiver is the EventBus given to the constructor, held by FunctionReference, so this
     * cast holds for every instance.
     */
    override operator fun invoke(p1: () -> Unit) {
        (receiver as EventBus).launch(p1)
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(EventBus::class.java)

    override val name: String
        get() = strings[1]

    override fun getSignature(): String = strings[0]

    companion object {
        /**
         * Filled once, when the companion is first used; of its three slots, the signature reads
         * slot 0 and the name reads slot 1.
         */
        private val strings: Array<String> = Array(3) { "" }.also { table ->
            decodeStrings(table, 0, "", 31, 51)
        }

        // Splits the blob into length-prefixed chunks and decodes each into the table
        private fun decodeStrings(table: Array<String>, start: Int, blob: String, firstLength: Int, seed: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decode(seed, flip(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                // Each later chunk's length is read from the char just after the previous chunk,
                // and the increment at the top of the loop then skips that char.
                length = blob[index].toInt()
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x36).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 78
                    1 -> 6
                    2 -> 83
                    3 -> 16
                    4 -> 25
                    5 -> 15
                    else -> 54
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
