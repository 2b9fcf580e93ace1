/*
 * Keeps the state of a suspended manager.checkForUpdate call. On resume it stores the result,
 * marks the label and calls checkForUpdate again, passing itself so the saved fields can be
 * restored.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class UpdateContinuation(private val manager: ItemUpdater, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var savedManager: Any? = null
    var pendingBuild: Any? = null
    var automaticUpdate: Boolean = false
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks the call as a resumption
        label = label or Int.MIN_VALUE
        return manager.checkForUpdate(false, this)
    }
}
