/*
 * Keeps the locals of Downloader.getFromOffset at its one suspension point so the call can resume.
 * The annotation puts this, request, targetFile, progress and call in L$0 to L$4. The two Long
 * values, fromByte and maxsize, go in J$0 and J$1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of Downloader.getFromOffset.
@DebugMetadata(f = "Downloader.kt", l = [168], i = [0, 0, 0, 0, 0, 0, 0], s = ["L\$0", "L\$1", "J\$0", "L\$2", "J\$1", "L\$3", "L\$4"], n = ["this",
        "request", "fromByte", "targetFile", "maxsize", "progress", "call"], m = "getFromOffset", c = "com.jetbrains.toolbox.fk")
internal class GetFromOffsetContinuation(
    @JvmField val `this$0`: Downloader,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null
    @JvmField var `L$4`: Any? = null
    /**
     * Long locals get their own primitive fields instead of sharing the Any? slots, which keeps
     * them unboxed.
     */
    @JvmField var `J$0`: Long = 0L
    @JvmField var `J$1`: Long = 0L

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return `this$0`.getFromOffset(null, 0L, null, 0L, null, this)
    }
}
