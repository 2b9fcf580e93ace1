/*
 * Reads the daemon's environments and providers with HTTP GETs. Each call runs through
 * handleExceptions, so any failure reaches the caller as a DaemonRequestException, and it decodes
 * a JSON list only after throwOnError has passed the status.
 */
package com.jetbrains.app.daemon.endpoints.environments.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.serialization.builtins.ListSerializer

/** The environments the daemon knows and their providers. */
interface DaemonEnvironmentsApi {
  suspend fun listEnvironments(): List<Environment>

  suspend fun listProviders(): List<Provider>
}

/**
 * It holds no state besides httpClient, so a new instance per call costs only the allocation.
 */
internal class DaemonEnvironmentsApiImpl(private val httpClient: HttpClient) : DaemonEnvironmentsApi {
  override suspend fun listEnvironments(): List<Environment> = handleExceptions {
    val response = httpClient.get("/environments")
    // Checked before decoding, so an error body is reported with its status instead of failing as
    // a malformed list.
    throwOnError(response)
    response.jsonBody(ListSerializer(Environment.serializer()))
  }

  override suspend fun listProviders(): List<Provider> = handleExceptions {
    val response = httpClient.get("/environments/providers")
    throwOnError(response)
    response.jsonBody(ListSerializer(Provider.serializer()))
  }
}

/** Each call returns a new client over the daemon client's apiHttpClient. */
fun DaemonClient.daemonEnvironmentsApi(): DaemonEnvironmentsApi = DaemonEnvironmentsApiImpl(apiHttpClient)
