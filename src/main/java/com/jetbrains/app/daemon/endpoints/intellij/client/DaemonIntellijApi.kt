/*
 * Sends what the application knows of IntelliJ-based tools to the daemon as JSON POSTs and returns
 * the ids the daemon answers with. Both calls follow the same order: encode the request with
 * setJsonBody, send it, throwOnError on a non-success status, then decode the body.
 * handleExceptions turns every failure except cancellation into a DaemonRequestException.
 */
package com.jetbrains.app.daemon.endpoints.intellij.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.post

/** What the daemon learns of the IntelliJ-based tools: their project folders and their launchers. */
interface DaemonIntellijApi {
  suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse

  suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse
}

internal class DaemonIntellijApiImpl(private val httpClient: HttpClient) : DaemonIntellijApi {
  override suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse =
    handleExceptions {
      // The request carries the whole workspace list, and the ids come back in its order, so the
      // caller matches them by index.
      val response = httpClient.post("/intellij/workspaces") {
        setJsonBody(request, IntellijWorkspacesBatchUpsertRequest.serializer())
      }
      // Runs before decoding, so a daemon error comes out with its status code and body rather
      // than as a decoding failure.
      throwOnError(response)
      response.jsonBody(IntellijWorkspacesBatchUpsertResponse.serializer())
    }

  override suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse =
    handleExceptions {
      // Registers one tool per call; the response gives the id the daemon assigned to it.
      val response = httpClient.post("/intellij/open-methods") {
        setJsonBody(request, IntellijOpenMethodUpsertRequest.serializer())
      }
      throwOnError(response)
      response.jsonBody(IntellijOpenMethodUpsertResponse.serializer())
    }
}

/** Each call returns a new client over the daemon client's apiHttpClient. */
fun DaemonClient.daemonIntellijApi(): DaemonIntellijApi = DaemonIntellijApiImpl(apiHttpClient)
