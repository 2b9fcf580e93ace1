/*
 * Holds the suspended state of Downloader.getAsync across two suspension points, and resumes it by
 * calling getAsync again with this object. Object locals go in the L$ fields, while the Long
 * maxsize goes in J$0 and stays unboxed. The first point stores this, url, lastModified, maxsize,
 * progress, authorization and request. The second point also keeps response in L$6.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of Downloader.getAsync.
@DebugMetadata(f = "Downloader.kt", l = [88, 96], i = [0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1], s = ["L\$0", "L\$1", "L\$2",
        "J\$0", "L\$3", "L\$4", "L\$5", "L\$0", "L\$1", "L\$2", "J\$0", "L\$3", "L\$4", "L\$5", "L\$6"], n = ["this", "url",
        "lastModified", "maxsize", "progress", "authorization", "request", "this", "url", "lastModified", "maxsize",
        "progress", "authorization", "request", "response"], m = "getAsync", c = "com.jetbrains.toolbox.fk")
internal class GetAsyncContinuation(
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
    @JvmField var `L$5`: Any? = null
    @JvmField var `L$6`: Any? = null
    @JvmField var `J$0`: Long = 0L

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Passes 0L in the Long parameter position and null for the others, with this object as
        // the continuation.
        return `this$0`.getAsync(null, null, 0L, null, null, this)
    }
}
