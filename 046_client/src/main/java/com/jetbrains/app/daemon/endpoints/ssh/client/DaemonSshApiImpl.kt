/*
 * Implements the SSH client by turning each of the four calls into a POST to its own path under
 * /ssh/ on one shared HttpClient. Each public method only picks the path and the serializers for
 * its request and response types, then hands off to execute. execute builds the request, sends it,
 * checks the response status and decodes the JSON reply, all inside handleExceptions.
 */
package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

import kotlinx.serialization.KSerializer

/**
 * Client implementation of [DaemonSshApi]
 */
internal class DaemonSshApiImpl(private val httpClient: HttpClient) : DaemonSshApi {
  override suspend fun connect(request: ConnectRequest): ConnectResponse =
    execute(req = request,
            path = "connect",
            httpMethod = HttpMethod.Post,
            requestSerializer = ConnectRequest.serializer(),
            responseDeserializer = ConnectResponse.serializer())

  override suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse =
    execute(req = request,
            path = "execute",
            httpMethod = HttpMethod.Post,
            requestSerializer = ExecuteCommandRequest.serializer(),
            responseDeserializer = ExecuteCommandResponse.serializer())

  override suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse =
    execute(req = request,
            path = "terminate",
            httpMethod = HttpMethod.Post,
            requestSerializer = TerminateCommandRequest.serializer(),
            responseDeserializer = TerminateCommandResponse.serializer())

  override suspend fun closeInput(request: CloseInputRequest): CloseInputResponse =
    execute(req = request,
            path = "closeInput",
            httpMethod = HttpMethod.Post,
            requestSerializer = CloseInputRequest.serializer(),
            responseDeserializer = CloseInputResponse.serializer())

  /**
   * Req and Resp tie each serializer to its payload type, so passing a serializer that does not
   * match the request or response model fails to compile.
   */
  private suspend inline fun <Req : Any, reified Resp : Any> execute(
      req: Req,
      path: String,
      httpMethod: HttpMethod,
      requestSerializer: KSerializer<Req>,
      responseDeserializer: KSerializer<Resp>,
  ): Resp {
    // Building, sending, checking and decoding all run inside this block, so a failure at any of
    // those steps passes through handleExceptions.
    return handleExceptions {
      val httpRequest = HttpRequestBuilder().apply {
        method = httpMethod
        url {
          // Only the path is set here, with no host or scheme; for example, path "execute" becomes
          // /ssh/execute.
          encodedPath = "/ssh/$path"
        }
        // The request model is written as a JSON body with the serializer that the caller passed
        // for its type.
        setJsonBody(req, requestSerializer)
      }

      // The statement pairs the finished builder with the injected client, and the request is sent
      // only when execute is called on the next line.
      val httpStatement = HttpStatement(httpRequest, httpClient)
      val httpResponse = httpStatement.execute()

      // The status check runs before the body is read.
      throwOnError(httpResponse)
      // The decoded body is the block's last expression and so becomes the value execute returns.
      httpResponse.jsonBody(responseDeserializer)
    }
  }
}
