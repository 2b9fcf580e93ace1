/*
 * Suspends the caller until the API client's awaitReady returns; the Unit input is ignored.
 */
package com.jetbrains.toolbox

class SelfApiWaitSuspend(private val apiClient: ApiClient) {

    suspend operator fun invoke(input: Unit) {
        apiClient.awaitReady()
    }
}
