/*
 * Runs a clean-up action as a one-argument suspend lambda: invoke makes a fresh copy through
 * create and starts it, and invokeSuspend hands the target build to the runner obtained from the
 * owner, with this instance as the continuation.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class CleanUpActionContinuation(
    private val owner: ApplicationCleanUpAction,
    private val target: BuildInfo,
    completion: Continuation<*>?
) : SuspendLambda(1, completion as Continuation<Any?>?),
    Function1<Continuation<Unit>, Any?> {
    var stage: Int = 0
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return CleanUpActionContinuation(owner, target, completion)
    }

    override operator fun invoke(completion: Continuation<Unit>): Any? {
        return (create(completion) as CleanUpActionContinuation).
            invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (stage) {
            0 -> {
                result.getOrThrow()
                val runner = ApplicationCleanUpAction.getRunner(owner)
                // Stage is set before the call so that, if the runner suspends, the resume only
                // rethrows a failure and returns Unit instead of starting the runner again.
                stage = 1
                if (runner.invoke(target, this) === suspended) return suspended
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException()
        }
        return Unit
    }
}
