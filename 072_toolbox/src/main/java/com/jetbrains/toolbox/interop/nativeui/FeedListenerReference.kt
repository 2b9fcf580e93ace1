/*
 * Exposes AsyncExecutor.registerListener as a one-argument function reference bound to a single
 * executor, so calling it with a callback registers that callback on that executor. The name and
 * signature it reports for reflection come from a private string table. The companion builds this
 * table once, on first use, by XOR-decoding chunks that each carry their own length.
 */
package com.jetbrains.toolbox.interop.nativeui

import com.jetbrains.toolbox.AsyncExecutor
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to [AsyncExecutor.registerListener].
 */
internal class FeedListenerReference(toReference: AsyncExecutor) :
    FunctionReference(1, toReference), (() -> Unit) -> Unit {
    /**
     * The cast always succeeds, because the constructor accepts only an AsyncExecutor as the
     * receiver.
     */
    override fun invoke(p1: () -> Unit) {
        (receiver as AsyncExecutor).registerListener(p1)
    }

    /**
     * Reflection treats AsyncExecutor as the class that declares this reference.
     */
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(AsyncExecutor::class.java)

    override val name: String
        get() = strings[2]

    override fun getSignature(): String = strings[0]

    companion object {
        /**
         * Decoded string table.
         */
        private val strings: Array<String> = Array(3) { "" }.also { table ->
            var count = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = '\u001f'.code
            var offset = -1
            while (true) {
                // Each pass first skips one position and then reads a chunk. The char right after
                // that chunk gives the next chunk's length, and the loop stops once the offset
                // reaches the packed length.
                offset++
                table[count++] = decode(106, toMaskedChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packedLength) {
                    break
                }
                chunkLength = packed[offset].code
            }
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a chunk of a single char gets this extra XOR with 0x5f; longer chunks reach
                // decode unchanged.
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars. For example, index 8 gives 8 % 7 = 1 and
                // mask 16, so that char is XORed with 106 xor 16 = 122.
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 16
                    2 -> 3
                    3 -> 59
                    4 -> 10
                    5 -> 124
                    else -> 95
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
