/*
 * Holds the suspended state of JBAccount.getOAuthUrl, which pauses at three points; each resume
 * goes through invokeSuspend back into getOAuthUrl. The spilled locals grow at each point: this
 * and session at the first, progress and jbaConfigUrl added at the second, and configUrlResult and
 * data added in L$4 and L$5 at the third.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.getOAuthUrl.
@DebugMetadata(f = "JBAccount.kt", l = [298, 309, 311], i = [0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2], s = ["L\$0", "L\$1", "L\$0", "L\$1",
        "L\$2", "L\$3", "L\$0", "L\$1", "L\$2", "L\$3", "L\$4", "L\$5"], n = ["this", "session", "this", "session", "progress",
        "jbaConfigUrl", "this", "session", "progress", "jbaConfigUrl", "configUrlResult", "data"], m = "getOAuthUrl", c = "com.jetbrains.toolbox.fL")
internal class GetOAuthUrlContinuation(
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
        // Only the sign bit changes, so label 2 becomes Int.MIN_VALUE + 2, which is -2147483646.
        label = label or Int.MIN_VALUE
        return `this$0`.getOAuthUrl(this)
    }
}
