/*
 * Resumes JBAccount.logout after either of its two suspension points. At both points only this is
 * kept, in L$0, and invokeSuspend calls logout again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.logout.
@DebugMetadata(f = "JBAccount.kt", l = [57, 63], i = [0, 1], s = ["L\$0", "L\$0"], n = ["this", "this"], m = "logout", c = "com.jetbrains.toolbox.fL")
internal class LogoutContinuation(
    @JvmField val `this$0`: JBAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit, so label 1 turns into -2147483647.
        label = label or Int.MIN_VALUE
        return `this$0`.logout(this)
    }
}
