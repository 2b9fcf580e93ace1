/*
 * Callable wrapper that passes an origin to loadOne, together with the three collaborators fixed
 * at construction.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class FeedDownloadJob(private val loader: UpdateLoader, private val options: ExecutionContext, private val log: HttpClient, private val json: SuccessFlag) {
    suspend operator fun invoke(origin: String): D_<FeedEnvelope?> {
        return loader.loadOne(origin, options, log, json)
    }
}
