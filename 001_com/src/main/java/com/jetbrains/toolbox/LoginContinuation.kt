/*
 * Keeps the state of JBAccount.login at its one suspension point, where this and
 * osIntegrationManager are spilled to L$0 and L$1. When resumed, it re-enters login with a null
 * argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.login.
@DebugMetadata(f = "JBAccount.kt", l = [48], i = [0, 0], s = ["L\$0", "L\$1"], n = ["this", "osIntegrationManager"], m = "login", c = "com.jetbrains.toolbox.fL")
internal class LoginContinuation(
    @JvmField val `this$0`: JBAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit; for example, a label of 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.login(null, this)
    }
}
