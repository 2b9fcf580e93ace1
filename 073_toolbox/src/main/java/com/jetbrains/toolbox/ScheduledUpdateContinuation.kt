/*
 * Runs a scheduled update for the owner of a DelayedLaunchTask as a resumable stage machine. Stage
 * 0 logs, then asks for an update tagged SCHEDULED_UPDATE only if ConnectivityMonitor reports an
 * unrestricted connection; stage 1 is the resume point after that request. Both paths then call
 * runUpdateCheck(true), and stage 2 returns Unit once it resumes. Log and error texts come from
 * STRINGS, which is filled once when the companion loads.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.tinylog.b.VX

internal class ScheduledUpdateContinuation(
    private val outer: DelayedLaunchTask,
    completion: Continuation<*>?
) : SuspendLambda(1, completion as Continuation<Any?>?),
    Function1<Continuation<Unit>, Any?> {
    var stage: Int = 0
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return ScheduledUpdateContinuation(outer, completion)
    }

    override operator fun invoke(completion: Continuation<Unit>): Any? {
        return (create(completion) as ScheduledUpdateContinuation).
            invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val owner = outer.owner
        when (stage) {
            0 -> {
                result.getOrThrow()
                VX.j.b(STRINGS[3])
                if (ConnectivityMonitor.hasUnrestrictedConnection()) {
                    stage = 1
                    if (owner.requestUpdate(ApplicationEvent.SCHEDULED_UPDATE, this) === suspended) return suspended
                } else {
                    // Without an unrestricted connection the request is skipped, but control still
                    // falls through to the update check below.
                    VX.j.b(STRINGS[0])
                }
            }
            1 -> result.getOrThrow()
            2 -> {
                result.getOrThrow()
                return Unit
            }
            else -> throw IllegalStateException(STRINGS[2])
        }
        // Setting stage 2 first makes a resume after a suspended check return Unit instead of
        // checking again.
        stage = 2
        if (owner.runUpdateCheck(true, this) === suspended) return suspended
        return Unit
    }

    private companion object {
        private val STRINGS: Array<String> = unpackAll()

        // The texts are stored encoded in two groups, each decoded with its own key
        private fun unpackAll(): Array<String> {
            val strings = arrayOfNulls<String>(4)
            // The first group returns the next free slot, so the second group fills the slots
            // after it.
            val count = unpack("", '9'.code, 99, strings, 0)
            unpack("", '/'.code, 63, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Each entry is preceded by its length, except the first, whose length is given
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, mask(data.substring(index, index + length)))
                // The character after each entry holds the next entry's length as its code, and
                // the index++ at the loop top skips it; the loop ends once the index reaches the
                // end of the data.
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Entries of one character get an extra XOR with 0x7d before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 74
                    1 -> 40
                    2 -> 119
                    3 -> 86
                    4 -> 6
                    5 -> 54
                    else -> 125
                }
                // Each character is XORed with key xor a salt that repeats every seven positions;
                // with key 99, positions 0 and 7 both use 99 xor 74 = 41.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
