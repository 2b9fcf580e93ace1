/*
 * Callable wrapper that passes a resource to loadOne, together with the three collaborators fixed
 * at construction.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class FeedRefreshJob(private val loader: UpdateLoader, private val options: ExecutionContext, private val log: HttpClient, private val json: SuccessFlag) {
    suspend operator fun invoke(resource: String): D_<FeedEnvelope?> {
        return loader.loadOne(resource, options, log, json)
    }
}
