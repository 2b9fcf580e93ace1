/*
 * Runs one call to ProjectListManager.notifyChanged for an Event as a suspend lambda with two
 * states. invoke makes a fresh instance through create, which stores the Event in scope, and
 * starts it with a success result. label records whether the call has already been made, so a
 * resumed instance only checks the outcome. The companion object fills the table used for the
 * state error message once, when the class is loaded.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class ProjectsLoadCoroutine(private val projectListManager: ProjectListManager, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Event, Continuation<Unit>, Any?> {
    /**
     * lateinit because create assigns it after construction; reading it on an instance that create
     * did not make throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: Event
    private var savedScope: Event? = null
    /**
     * 0 before notifyChanged is called, 1 after; any other value reaches the else branch and
     * throws.
     */
    private var label = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                // A failure passed in on first entry is rethrown before any work is done.
                value.throwOnFailure()
                val it = this.scope
                this.savedScope = it
                // Set before the call so that, if notifyChanged suspends and later resumes this
                // continuation, invokeSuspend enters the after-call state instead of calling
                // again.
                this.label = 1
                // The suspension marker is passed up unchanged; any other return falls through to
                // the final Unit.
                if (this.projectListManager.notifyChanged(it, this) == coroutine_suspended) {
                    return coroutine_suspended
                }
            }
            1 -> {
                val event = this.savedScope
                // On resume, a failure from notifyChanged is rethrown here; a success ends the
                // lambda with Unit.
                value.throwOnFailure()
            }
            else -> throw IllegalStateException(strings[0])
        }
        return Unit
    }

    override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        val projectsLoadCoroutine = ProjectsLoadCoroutine(this.projectListManager, completion)
        projectsLoadCoroutine.scope = obj as Event
        return projectsLoadCoroutine
    }

    override fun invoke(p1: Event, p2: Continuation<Unit>): Any? {
        // The call runs on the copy from create, not on this instance, and starts in state 0 with
        // a success Result, so the first throwOnFailure passes.
        return (create(p1, p2) as ProjectsLoadCoroutine).invokeSuspend(Result.success(Unit))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table chunk by chunk; each chunk's length precedes it.
        init {
            // Holds at most two decoded entries, one per chunk.
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val length = "".length
            // Length of the first chunk; later lengths are read from the blob itself.
            var chunk = '/'
            var pos = -1
            while (true) {
                // Steps past the length character so pos points at the chunk's first character.
                pos++
                decoded[count++] = decode(9, prepare(blob.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos >= length) {
                    break
                }
                chunk = blob[pos]
            }
            strings = decoded as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val cArray = text.toCharArray()
            // Only a one-character chunk gets this extra xor with 9; longer chunks rely on decode
            // alone.
            if (cArray.size < 2) {
                cArray[0] = (cArray[0].code xor 9).toChar()
            }
            return cArray
        }

        private fun decode(key: Int, cArray: CharArray): String {
            var index = 0
            while (cArray.size > index) {
                // The mask repeats every 7 characters: index 8 gives 8 % 7 = 1, mask 44, so with
                // key 9 the character is xored with 9 xor 44 = 37.
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 44
                    2 -> 20
                    3 -> 70
                    4 -> 84
                    5 -> 113
                    else -> 9
                }
                cArray[index] = (cArray[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(cArray).intern()
        }
    }
}
