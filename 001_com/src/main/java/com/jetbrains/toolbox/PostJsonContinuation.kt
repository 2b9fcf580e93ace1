/*
 * Holds the suspended state of the Downloader.post overload that takes JSON, which pauses at one
 * point. It spills this, url, lastModified, progress, json and request into L$0 to L$5, and the
 * Long maxsize into J$0. invokeSuspend calls the five-argument post, and that argument count
 * selects this overload rather than the body variant.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of Downloader.post with a JSON body.
@DebugMetadata(f = "Downloader.kt", l = [59], i = [0, 0, 0, 0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "J\$0", "L\$3", "L\$4", "L\$5"], n = ["this",
        "url", "lastModified", "maxsize", "progress", "json", "request"], m = "post", c = "com.jetbrains.toolbox.fk")
internal class PostJsonContinuation(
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
    @JvmField var `J$0`: Long = 0L

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit; for example, label 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.post(null, null, 0L, null, null, this)
    }
}
