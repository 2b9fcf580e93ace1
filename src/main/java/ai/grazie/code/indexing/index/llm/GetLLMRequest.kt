/*
 * Defines a typed POST API at a cache path that sends a cache key and reads back the key, a
 * response string and a nullable prompt label.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

internal object GetLLMRequest : TypedApi<GetLLMRequest.Request, GetLLMRequest.Response> {
    override val httpMethod: HttpMethod = HttpMethod.Post

    override val path: String = "cache/get_llm_request"

    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)

    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

    @Serializable
    data class Request(private val cacheKey: String)

    @Serializable
    data class Response(private val cacheKey: String, val response: String, private val promptLabel: String?)
}
