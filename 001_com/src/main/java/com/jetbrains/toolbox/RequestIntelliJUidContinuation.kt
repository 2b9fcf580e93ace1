/*
 * Holds the resumable state of JBAccount.requestIntelliJUid, which suspends three times. this,
 * session and tokens sit in L$0 to L$2 at every point, and progress joins in L$3 from the second
 * point. detailsResult and data fill L$4 and L$5 at the third point. invokeSuspend re-enters the
 * method with two null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.requestIntelliJUid.
@DebugMetadata(f = "JBAccount.kt", l = [272, 273, 275], i = [0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2], s = ["L\$0", "L\$1", "L\$2",
        "L\$0", "L\$1", "L\$2", "L\$3", "L\$0", "L\$1", "L\$2", "L\$3", "L\$4", "L\$5"], n = ["this", "session", "tokens", "this",
        "session", "tokens", "progress", "this", "session", "tokens", "progress", "detailsResult", "data"], m = "requestIntelliJUid", c = "com.jetbrains.toolbox.fL")
internal class RequestIntelliJUidContinuation(
    @JvmField val `this$0`: JBAccount,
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

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Adds the sign bit and keeps the low bits, so label 1 becomes -2147483647.
        label = label or Int.MIN_VALUE
        return `this$0`.requestIntelliJUid(null, null, this)
    }
}
