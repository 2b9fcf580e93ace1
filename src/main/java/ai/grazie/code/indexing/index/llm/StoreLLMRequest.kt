/*
 * Describes a typed POST endpoint at cache/store_llm_request: a serializable Request carrying a
 * cache key, prompt label and response text goes out, and a Response with the cache size comes
 * back.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Stores an LLM response in the cache
 */
object StoreLLMRequest : TypedApi<StoreLLMRequest.Request, StoreLLMRequest.Response> {
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "cache/store_llm_request"
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

    /**
     * The fields are private but still serialized, since kotlinx.serialization includes private
     * constructor properties.
     */
    @Serializable
    data class Request(
            private val cacheKey: String,
            private val promptLabel: String,
            private val response: String,
    )

    @Serializable
    data class Response(
        val cacheSize: Long,
    )
}
