/*
 * Passes a possibly null request, its channel and an ApiClient to InteropServer.handleJsonRequest
 * when invoked.
 */
package com.jetbrains.toolbox.interop.handlers

import a.bB
import c.a.a.Do
import com.jetbrains.toolbox.ApiClient

class WithContextCoroutine(private val request: Do?, private val channel: bB, private val client: ApiClient) {
    suspend operator fun invoke() {
        InteropServer.handleJsonRequest(request, channel, client)
    }
}
