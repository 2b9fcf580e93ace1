/*
 * Adapts a Launcher's launch method into a one-argument function value that Kotlin reflection can
 * describe. Calling the reference runs invoke, which forwards through runLoop to launch on the
 * bound launcher. getOwner, name and getSignature let reflection report the reference as a member
 * of Launcher, with name and signature read from a string table filled once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Function reference bound to a [Launcher] that hands each action to [Launcher.launch].
 */
internal class WorkerFunctionReference(private val launcher: Launcher) :
    FunctionReference(1, launcher),
    (() -> Unit) -> Unit {

    /**
     * The arity is 1 and the launcher is the bound receiver passed to FunctionReference, matching
     * this single-argument invoke.
     */
    override operator fun invoke(task: () -> Unit) {
        runLoop(task)
    }

    /**
     * Launch the task by delegating to [Launcher.launch].
     */
    fun runLoop(task: () -> Unit) {
        launcher.launch(task)
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Launcher::class.java)

    override val name: String
        get() = strings[2]

    override fun getSignature(): String = strings[0]

    companion object {
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(3)
            readChunks("", 31, 122, table, 0)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Splits a packed table into chunks, each preceded by its length, and decodes them in order.
        private fun readChunks(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                into[index++] = decode(seed, flipSingle(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // Returns once the next offset reaches the end; otherwise the character at that
                // offset gives the next chunk's length.
                if (offset >= packed.length) return index
                chunkLength = packed[offset].code
            }
        }

        private fun flipSingle(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every seven characters; position 9, for example, uses the mask
                // for 9 % 7 = 2, and each character is XORed with the seed combined with that
                // mask.
                val mask = when (position % 7) {
                    0 -> 58
                    1 -> 89
                    2 -> 91
                    3 -> 24
                    4 -> 118
                    5 -> 127
                    else -> 5
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
