/*
 * Runs a model check on the owner's grandparent with an AppCatalog and a ProgressController, and
 * suspends until the check completes. invoke creates a new instance through create, which stores
 * the CoroutineScope, and then calls invokeSuspend. Step 0 reads owner.parent.parent, takes the
 * catalog out of the shared ObjectRef, and calls checkModels with this instance as the
 * continuation. If the check suspends, it resumes into label 1, which returns Unit. The
 * companion's string table supplies the message for the error thrown on any other label.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

internal class UpdateCheckLambda(
    completion: Continuation<Any?>?,
    private val owner: UpdateLockedTask,
    private val context: Ref.ObjectRef<*>,
    private val dispatcher: ProgressController
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private var scope: CoroutineScope? = null
    private var savedState: Any? = null
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val o1 = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                val f = scope
                val o2 = owner.parent.parent
                // A null element, or one of another type, makes this cast throw before checkModels
                // is called.
                val a = context.element as AppCatalog
                val j = dispatcher
                savedState = f
                // Set before the call so that a resume after suspension reaches step 1 and does
                // not run the check twice.
                label = 1
                if (o2.checkModels(a, j, this) == o1) return o1
            }
            1 -> {
                val g = savedState
            }
            else -> throw IllegalStateException(strings[1])
        }
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        // context is passed by reference, so every copy reads the same element.
        val tu1 = UpdateCheckLambda(completion as Continuation<Any?>, owner, context, dispatcher)
        tu1.scope = o as CoroutineScope
        return tu1
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = (create(p1, p2) as UpdateCheckLambda).invokeSuspend(Result.success(Unit))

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
                val s1 = decode(80, decodeChars(s.substring(offset, offset + size.code)))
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
                cs[0] = (cs[0].code xor 0x5e).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 84
                    2 -> 82
                    3 -> 11
                    4 -> 20
                    5 -> 126
                    else -> 94
                }
                // Each char is XORed with key XOR mask, and the mask repeats every seven
                // positions.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
