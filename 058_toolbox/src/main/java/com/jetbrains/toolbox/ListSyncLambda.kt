/*
 * Refreshes a PluginRepository's plugin and tool lists as a suspend function run in a
 * CoroutineScope. invoke clones the lambda with the scope via create. invokeSuspend then asks
 * repository.downloader to loadLists with the force flag, which may suspend and re-enter with the
 * result. The loaded PluginLists replace the repository's stored lists only where they differ. The
 * caller-owned BooleanRef records whether any replacement happened, so the caller can read it
 * after the coroutine finishes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

internal class ListSyncLambda(
    completion: Continuation<Any?>?,
    private val repository: PluginRepository,
    private val force: Boolean,
    private val changed: BooleanRef,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<in Unit>, Any?> {
    private lateinit var scope: CoroutineScope

    override fun invoke(p1: CoroutineScope, p2: Continuation<in Unit>): Any? =
        (this.create(p1, p2) as ListSyncLambda).
        invokeSuspend(Result.success(Unit))

    /**
     * The clone gets the same repository, force value and changed reference, so every run writes
     * to the one BooleanRef the caller holds.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val parent = ListSyncLambda(completion as Continuation<Any?>, repository, force, changed)
        parent.scope = value as CoroutineScope
        return parent
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val obj = COROUTINE_SUSPENDED
        val value: Any?
        when (label) {
            0 -> {
                result.throwOnFailure()
                val scope = scope
                Logger.a(strings[0])
                val downloader = repository.downloader
                val force = force
                pendingScope = scope
                // label is set to 1 before loadLists is called, so a resumption re-enters at the
                // branch that reads result.
                label = 1
                value = downloader.loadLists(force, this)
                if (value === obj) return obj
            }
            1 -> {
                pendingScope as CoroutineScope?
                result.throwOnFailure()
                value = result.getOrNull()
            }
            else -> throw IllegalStateException(strings[7])
        }
        // Both paths arrive here with the loaded lists: directly when loadLists did not suspend,
        // or from result after resumption.
        val lists = value as PluginLists
        val plugins = lists.plugins
        val tools = lists.tools
        // fail is reached only when both lists are empty; one empty list on its own is accepted
        // and stored.
        if (plugins.isEmpty() && tools.isEmpty()) {
            Logger.c(strings[4])
            fail(strings[2])
        }
        Logger.c(strings[1] + plugins.size + strings[6] + tools.size + strings[5])
        // The comparison uses equals, not identity. Loading lists equal to the stored ones leaves
        // the repository and changed untouched; if only tools differ, only tools are replaced and
        // changed still becomes true.
        if (plugins != repository.plugins) {
            repository.plugins = plugins
            // This code only ever sets changed to true, so a true left over from an earlier run
            // stays true; resetting it is up to the caller.
            changed.element = true
        }
        if (tools != repository.tools) {
            repository.tools = tools
            changed.element = true
        }
        return Unit
    }

    private var pendingScope: Any? = null

    internal var label = 0

    private companion object {
        // Two blocks of length-prefixed chunks; the first uses key 84, the second key 86.
        private val strings: Array<String> = run {
            // There are eight slots, filled in order by both loops. offset carries over, so the
            // second block continues at the slot where the first stopped.
            val decoded = Array<String>(8) { "" }
            var offset = 0
            var data = ""
            var length = ""
                .length
            // The first chunk of the first block is 43 characters long, from '+'.code.
            var chunkLength = '+'.code
            var start = -1
            while (true) {
                start++
                decoded[offset++] = decodeString(84, xorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start >= length) break
                chunkLength = data[start].code
            }
            data = ""
            length = ""
                .length
            // The second block restarts its cursor but begins with an 8-character chunk, from
            // '\b'.code.
            chunkLength = '\b'.code
            start = -1
            while (true) {
                start++
                decoded[offset++] = decodeString(86, xorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start >= length) break
                chunkLength = data[start].code
            }
            decoded
        }

        private fun xorChars(s: String): CharArray = s.toCharArray().also {
            val a = 0x6b
            if (it.size < 2) it[0] = it[0].code.xor(a).toChar()
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val n = chars.size
            while (n > index) {
                val a = when (index % 7) {
                    0 -> 0x30
                    1 -> 0x52
                    2 -> 0x09
                    3 -> 0x31
                    4 -> 0x73
                    5 -> 0x45
                    else -> 0x6b
                }
                // The key and the cyclic entry are XORed together first; for example, index 7
                // wraps to entry 0, so 0x30 XOR key.
                chars[index] = chars[index].code.xor(key.xor(a)).toChar()
                ++index
            }
            return String(chars).intern()
        }
    }
}
