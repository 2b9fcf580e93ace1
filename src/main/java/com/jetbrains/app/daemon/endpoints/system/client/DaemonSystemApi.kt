package com.jetbrains.app.daemon.endpoints.system.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import com.jetbrains.app.daemon.endpoints.system.shared.model.ReportApplicationRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post

/**
 * The daemon's own endpoints: whether it runs, and which version in which process; and which
 * application it serves (the daemon starts that executable when it needs the application).
 */
interface DaemonSystemApi {
  suspend fun status(): StatusResponse

  suspend fun reportApplication(request: ReportApplicationRequest)
}

internal class DaemonSystemApiImpl(private val httpClient: HttpClient) : DaemonSystemApi {
  override suspend fun status(): StatusResponse = handleExceptions {
    val response = httpClient.get("/status")
    throwOnError(response)
    response.jsonBody(StatusResponse.serializer())
  }

  override suspend fun reportApplication(request: ReportApplicationRequest): Unit = handleExceptions {
    val response = httpClient.post("/system/application") {
      setJsonBody(request, ReportApplicationRequest.serializer())
    }
    throwOnError(response)
  }
}

/** Each call returns a new client over the daemon client's apiHttpClient. */
fun DaemonClient.daemonSystemApi(): DaemonSystemApi = DaemonSystemApiImpl(apiHttpClient)
