package ai.grazie.client.common.cloud

import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * A client of one service at [serverUrl]: calls its typed endpoints through [httpClient].
 */
open class SuspendableCloudClient(
  val serverUrl: String,
  val authType: AuthType,
  val httpClient: SuspendableHTTPClient,
  val json: JSON = JSON.Default,
  val authVersion: AuthVersion = AuthVersion.V5,
) {
  /** The full URL of a path of this service. */
  fun url(path: String): String = serverUrl.trimEnd('/') + "/" + path.trimStart('/')

  /** Options that say on whose behalf the call is made. */
  protected fun options(): RequestOptions = RequestOptions(requestHeaders = HeaderCollection().set("X-Auth-Type", authType.name))

  /**
   * Sends [request] to [api] (encoded with [json]) and returns the answer; an error status is
   * thrown.
   */
  @Suppress("UNCHECKED_CAST")
  suspend fun <Request : Any, Response : Any> sendAndGet(api: TypedApi<Request, Response>, json: JSON, request: Request): HTTPResponse {
    val serializer = json.json.serializersModule.serializer(api.requestType.type) as KSerializer<Request>
    return when (api.httpMethod) {
      HttpMethod.Get -> httpClient.get(url(api.path), options())
      else -> httpClient.send(url(api.path), json.string(serializer, request).toByteArray(), options())
    }
  }
}
