/*
 * Performs the same feed fetch as FeedDownloadContinuation, but holds only a FeedDownloadState. It
 * reads the repository, reporter, downloader and filter from that state when stage 0 runs, so
 * create needs just the state and the completion.
 */
package com.jetbrains.toolbox

import c.a.b.CR
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class FeedDownloadRetryContinuation(
    private val outer: FeedDownloadState,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<FeedRequest, Continuation<CR<out ApplicationFeed>>, Any?> {
    private var savedReceiver: Any? = null
    var stage: Int = 0
    private var receiver: FeedRequest? = null
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = FeedDownloadRetryContinuation(outer, completion)
        continuation.receiver = value as FeedRequest?
        return continuation
    }

    override operator fun invoke(p1: FeedRequest, p2: Continuation<CR<out ApplicationFeed>>): Any? {
        return (create(p1, p2) as FeedDownloadRetryContinuation).
            invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val value: Any?
        when (stage) {
            0 -> {
                result.getOrThrow()
                val request = receiver
                savedReceiver = request
                // Stage 1 is recorded before fetchFeed so that a suspended fetch resumes into the
                // branch that takes the result, instead of fetching twice.
                stage = 1
                value = outer.owner.fetchFeed(request, outer.feedSource, outer.downloadOptions, outer.feedFilter, this)
                if (value === suspended) return suspended
            }
            // On resume, result supplies the fetched value or rethrows a failure, and any unknown
            // stage throws.
            1 -> value = result.getOrThrow()
            else -> throw IllegalStateException()
        }
        return value
    }
}
