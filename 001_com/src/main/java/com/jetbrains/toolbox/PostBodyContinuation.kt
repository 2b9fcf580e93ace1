/*
 * Holds the suspended state of the Downloader.post overload that takes a query and a body, which
 * has one suspension point. Eight object locals go to L$0 to L$7: this, url, lastModified,
 * progress, query, authorization, body and request. The Long maxsize goes to J$0. invokeSuspend
 * re-enters post through its seven-argument form plus this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of Downloader.post with a query and body.
@DebugMetadata(f = "Downloader.kt", l = [47], i = [0, 0, 0, 0, 0, 0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "J\$0", "L\$3", "L\$4", "L\$5",
        "L\$6", "L\$7"], n = ["this", "url", "lastModified", "maxsize", "progress", "query", "authorization", "body",
        "request"], m = "post", c = "com.jetbrains.toolbox.fk")
internal class PostBodyContinuation(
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
    @JvmField var `L$7`: Any? = null
    @JvmField var `J$0`: Long = 0L

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // The 0L fills the Long parameter position, and all other arguments are null.
        return `this$0`.post(null, null, 0L, null, null, null, null, this)
    }
}
