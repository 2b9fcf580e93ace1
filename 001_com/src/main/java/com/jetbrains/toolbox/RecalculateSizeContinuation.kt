/*
 * Keeps ApplicationManagerDiskSize.recalculateSize resumable at its one suspension point. this and
 * entries go to L$0 and L$1, and total, a Long, goes to J$0 so it is held unboxed while the method
 * is paused.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationManagerDiskSize.recalculateSize.
@DebugMetadata(f = "ApplicationManagerDiskSize.kt", l = [31], i = [0, 0, 0], s = ["L\$0", "L\$1", "J\$0"], n = ["this", "entries",
        "total"], m = "recalculateSize", c = "com.jetbrains.toolbox.eq")
internal class RecalculateSizeContinuation(
    @JvmField val `this$0`: ApplicationManagerDiskSize,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `J$0`: Long = 0L

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Calls the method again with a null argument and this continuation, which carries the
        // saved entries and total.
        return `this$0`.recalculateSize(null, this)
    }
}
