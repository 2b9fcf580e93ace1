package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class UpdateContinuation2(
    private val owner: UpdateManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var savedThis: Any? = null

    var savedBuild: Any? = null

    var savedAutomaticUpdate: Boolean = false

    var rawResult: Any? = null

    var resumeFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        rawResult = result
        // The sign bit tells the update call that it is being resumed rather than started
        resumeFlags = resumeFlags or Int.MIN_VALUE
        return owner.checkForUpdates(automaticUpdate = false, this)
    }
}
