/*
 * Keeps the state of SelfApi.jbPrivacyPolicyAccepted across its two suspension points: the
 * receiver and the accepted and statistics flags. invokeSuspend records the outcome and calls the
 * function again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "SelfApi.kt",
    l = [364, 366],
    i = [0, 0, 0, 1, 1, 1],
    s = ["L$0", "Z$0", "Z$1", "L$0", "Z$0", "Z$1"],
    n = ["this", "accepted", "statistics", "this", "accepted", "statistics"],
    m = "jbPrivacyPolicyAccepted",
    c = "com.jetbrains.toolbox.hD"
)
internal class JbPrivacyPolicyContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var selfApi: Any? = null
    /**
     * Both flags sit in primitive Boolean fields, matching the Z slots in the metadata, so they
     * are stored without boxing.
     */
    var accepted: Boolean = false
    var statistics: Boolean = false

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return that.jbPrivacyPolicyAccepted(false, false, this)
    }
}
