/*
 * Calls b on a captured downloader from a suspending lambda that takes a Unit argument. invoke
 * makes a new instance through create, which stores the argument, and runs invokeSuspend once. The
 * single step calls b and returns Unit without suspending, so the caller gets Unit directly. Any
 * label other than 0 throws an IllegalStateException whose message comes from the companion's
 * string table.
 */
package com.jetbrains.toolbox

import d.I_
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class DownloaderStartLambda(downloader: I_, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Unit, Continuation<Unit>, Any?> {

    private val downloader = downloader
    /**
     * Holds the Unit argument given to create.
     */
    private var scope: Unit? = null
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                val f = scope
                // b runs on whichever thread calls invokeSuspend, because this step does no
                // dispatching of its own.
                downloader.b()
                return Unit
            }
            else -> throw IllegalStateException(strings[1])
        }
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        val tz1 = DownloaderStartLambda(downloader, completion as Continuation<Any?>)
        tz1.scope = o as Unit
        return tz1
    }

    override fun invoke(p1: Unit, p2: Continuation<Unit>): Any? = (create(p1, p2) as DownloaderStartLambda).invokeSuspend(Result.success(Unit))

    companion object {
        internal val strings: Array<String?>

        // Decodes the class's string table
        init {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val s = ""
            val length = "".length
            // Starting chunk length; each later length is the char read just before its chunk.
            var size = '\n'
            var offset = -1
            while (true) {
                offset++
                val s1 = decode(44, decodeChars(s.substring(offset, offset + size.code)))
                table[count++] = s1
                offset += size.code
                if (offset >= length) break
                size = s[offset]
            }
            strings = table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Applied only when the chunk is shorter than two chars, before the masked pass.
                cs[0] = (cs[0].code xor 0x35).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // Seven masks repeat along the chunk, so index 0 and index 7 use the same mask.
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 101
                    2 -> 97
                    3 -> 59
                    4 -> 40
                    5 -> 43
                    else -> 53
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
