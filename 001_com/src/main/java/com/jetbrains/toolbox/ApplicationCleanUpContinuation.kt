/*
 * Runs the processor's action on one installed tool as a one-argument suspend lambda that can
 * pause and resume. invoke uses create to build a fresh copy bound to the caller's continuation,
 * then starts it with a Unit result. invokeSuspend calls the action with itself as continuation.
 * If the action suspends, the later resume enters label 1, which only checks the outcome.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class ApplicationCleanUpContinuation(
    private val processor: ItemProcessor, private val item: InstalledTool,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Unit>, Any?> {
    /**
     * Resume point: 0 before the action runs and 1 after it has suspended; any other value is
     * rejected.
     */
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // Set before the call so that a resume from the action lands in branch 1 instead
                // of running the action a second time.
                label = 1
                val action = ItemProcessor.getAction(processor)
                if (action.invoke(item, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            // Rethrows a failure delivered by the resumed action; a success is dropped and the
            // lambda yields Unit.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException(strings[0])
        }
        return Unit
    }

    override fun create(self: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val cont = ApplicationCleanUpContinuation(processor, item, self as Continuation<Any?>)
        return cont
    }

    override operator fun invoke(p1: Continuation<Unit>): Any? = (create(p1) as ApplicationCleanUpContinuation).invokeSuspend(
        Result.success(Unit)
    )

    companion object {
        private val strings: Array<String?>

        // Decodes the packed string table; every chunk after the first is prefixed by its length
        init {
            val ss = arrayOfNulls<String>(2)
            var index = 0
            val s = ""
            val length = "".length
            var chunk = '/'.code
            var pos = -1
            while (true) {
                pos++
                val decoded = decodeString(99, decodeChars(s.substring(pos, pos + chunk)))
                ss[index++] = decoded
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            strings = ss
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only chunks shorter than two characters get this extra XOR; longer chunks pass
                // through unchanged.
                cs[0] = (cs[0].code xor 'K'.code).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // Index 8 gives 8 % 7 = 1, so it reuses the value applied at index 1.
                cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                    0 -> 124
                    1 -> 6
                    2 -> 39
                    3 -> 53
                    4 -> 23
                    5 -> 73
                    else -> 75
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
