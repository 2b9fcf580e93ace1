/*
 * Keeps the state of SelfApi.apiSignalInternal across its two suspension points. It saves the
 * receiver, the signal name, its arguments and the lock held by withLock, so they survive while
 * the function waits. On resumption, invokeSuspend records the outcome and re-enters
 * apiSignalInternal with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "SelfApi.kt",
    l = [427, 337],
    i = [0, 0, 0, 0, 1, 1, 1],
    s = ["L$0", "L$1", "L$2", "L$3", "L$0", "L$1", "L$2"],
    n = ["this", "name", "args", "\$this\$withLock\$iv", "this", "name", "args"],
    m = "apiSignalInternal",
    c = "com.jetbrains.toolbox.hD"
)
internal class ApiSignalContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var selfApi: Any? = null
    var name: Any? = null
    var args: Any? = null
    /**
     * The lock is saved only for the first suspension point; the second keeps just the receiver,
     * the name and the args.
     */
    var lock: Any? = null

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return that.apiSignalInternal(null, null, this)
    }
}
