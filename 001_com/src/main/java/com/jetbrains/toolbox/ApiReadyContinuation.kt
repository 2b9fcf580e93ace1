/*
 * Keeps the state of SelfApi.apiReady while it is suspended, so that the function can stop at any
 * of its five suspension points and continue later. invokeSuspend stores the outcome of the
 * awaited call in result and passes this object back to apiReady. apiReady then reads label and
 * the saved fields to pick up where it stopped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "SelfApi.kt",
    l = [413, 145, 149, 150, 152],
    i = [0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4],
    s = ["L$0", "L$1", "L$0", "L$1", "L$3", "L$0", "L$1", "L$0", "L$1", "L$0", "L$1"],
    n = [
        "this", "\$this\$withLock\$iv", "this", "\$this\$withLock\$iv", "signal", "this", "\$this\$withLock\$iv",
        "this", "\$this\$withLock\$iv", "this", "\$this\$withLock\$iv"
    ],
    m = "apiReady",
    c = "com.jetbrains.toolbox.hD"
)
internal class ApiReadyContinuation(val that: SelfApi, completion: Continuation<Any?>) : ContinuationImpl(
    completion
) {
    /**
     * Holds the outcome of the awaited call, so apiReady can read it after it is re-entered.
     */
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var selfApi: Any? = null
    var lock: Any? = null
    var lockOwner: Any? = null
    var signal: Any? = null

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        // OR sets only the sign bit, so the state index in the lower bits stays intact.
        label = label or Int.MIN_VALUE
        return that.apiReady(this)
    }
}
