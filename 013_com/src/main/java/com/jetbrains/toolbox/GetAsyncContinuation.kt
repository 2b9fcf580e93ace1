/*
 * Issues one asynchronous request on the held client with every argument null or zero.
 */
package com.jetbrains.toolbox

internal class GetAsyncContinuation(private val downloader: HttpClient) {

    suspend fun invokeSuspend(): Any {
        return downloader.getAsync(null, null, 0L, null, null)
    }
}
