/*
 * Carries JBAccount.doSwitchAccount across its one suspension point. The annotation spills this,
 * session and tokens into L$0, L$1 and L$2, and invokeSuspend re-enters the method with this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.doSwitchAccount.
@DebugMetadata(f = "JBAccount.kt", l = [292], i = [0, 0, 0], s = ["L\$0", "L\$1", "L\$2"], n = ["this", "session", "tokens"], m = "doSwitchAccount", c = "com.jetbrains.toolbox.fL")
internal class DoSwitchAccountContinuation(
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
        label = label or Int.MIN_VALUE
        // Both arguments are null, so anything the resumed call needs beyond them comes from the
        // fields above.
        return `this$0`.doSwitchAccount(null, null, this)
    }
}
