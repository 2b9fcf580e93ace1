/*
 * Wraps an LLMExecutor so that answers are looked up on, and saved to, a remote cache server over
 * HTTP around calls to the wrapped model. answer builds a key, asks the server through
 * checkInCache, and on a miss calls llm and posts the result through storeInCache. The server URL
 * and the Space-Token header come from environment variables read when the object is built. Cache
 * errors are logged and treated as misses, so the wrapped executor's answer is still returned.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.of
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.util.concurrent.atomic.AtomicLong

/**
 * A caching wrapper for [llm] that keeps answers on a remote cache server.
 */
public class RemoteCacheLLMExecutor(public val llm: LLMExecutor, private val additionalKey: String?) : CachingLLMExecutor, LLMExecutor {

    companion object {
        private val logger = LoggerFactory.create(this::class)
    }

    /**
     * Uses REMOTE_CACHE_URL when set, otherwise the built-in default server.
     */
    private val server: String = System.getenv("REMOTE_CACHE_URL") ?: "https://embeddings.example/"
    private val json = JSON.Default
    private val ktorClient: GrazieKtorHTTPClient = GrazieKtorHTTPClient.Client.withOneMinuteTimeout
    /**
     * Construction fails with IllegalStateException when SPACE_TOKEN is unset.
     */
    private val spaceToken = System.getenv("SPACE_TOKEN") ?: error("env.SPACE_TOKEN for now is required for remote cache")
    private val requestOptions: RequestOptions = RequestOptions(
        requestHeaders = HeaderCollection.of("Space-Token" to listOf(spaceToken)),
    )

    /**
     * Atomic counters, so concurrent coroutines can update them without locking.
     */
    private val counters = object {
        // todo: log these counters somewhere, maybe on a timer
        val requestsCount = AtomicLong(0L)
        val cacheSize = AtomicLong(0L)
        val cacheHitsCount = AtomicLong(0L)
    }

    override suspend fun answer(
        prompt: String,
        promptLabel: String,
        overrideModelId: String?,
        length: Long?
    ): String {
        // Null parts are dropped before joining, so additionalKey "a", no model override and a
        // hash "h" give the key "a_h".
        val cacheKey = listOfNotNull(
            additionalKey,
            overrideModelId,
            promptHash(prompt)
        ).joinToString("_")
        // Null covers both a real miss and a failed lookup; either way the wrapped model is asked.
        val cached = checkInCache(cacheKey)
        if (cached != null) {
            return cached
        }
        val response = llm.answer(prompt, promptLabel, overrideModelId, length)
        // A failed store yields null and leaves the recorded cache size unchanged, but the fresh
        // response is still returned.
        val cacheSize = storeInCache(cacheKey, promptLabel, response)
        cacheSize?.let { counters.cacheSize.set(it) }

        return response
    }
    
    private suspend fun checkInCache(cacheKey: String): String? {
        try {
            // The returns inside the catches still run the outer finally, so every lookup counts
            // as a request while only successful ones count as hits.
            val result = try {
                val response = ktorClient.send(
                    "$server/${GetLLMRequest.path}",
                    json.string(
                        GetLLMRequest.Request.serializer(),
                        GetLLMRequest.Request(cacheKey)
                    ).toByteArray(),
                    requestOptions
                )

                json.parse(
                    GetLLMRequest.Response.serializer(),
                    response.content!!,
                ).response
            } catch (e: HTTPStatusException.NotFound) {
                // A missing entry is a regular cache miss
                return null
            } catch (e: Throwable) {
                // Any other failure, such as a network error or bad JSON, is logged and handled
                // like a miss.
                logger.error(e) { "Error while fetching from cache" }
                return null
            }

            counters.cacheHitsCount.incrementAndGet()
            return result
        } finally {
            counters.requestsCount.incrementAndGet()
        }
    }

    private suspend fun storeInCache(cacheKey: String, promptLabel: String, response: String): Long? {
        try {
            try {
                val result = ktorClient.send(
                    "$server/${StoreLLMRequest.path}",
                    json.string(
                        StoreLLMRequest.Request.serializer(),
                        StoreLLMRequest.Request(cacheKey, promptLabel, response)
                    ).toByteArray(),
                    requestOptions,
                )

                // The server reports its current cache size, which answer stores in the counters.
                return json.parse(
                    StoreLLMRequest.Response.serializer(),
                    result.content!!,
                ).cacheSize
            } catch (e: Throwable) {
                logger.error(e) { "Error while storing to cache $cacheKey to $server/${StoreLLMRequest.path}" }
                return null
            }
        } finally {
            counters.requestsCount.incrementAndGet()
        }
    }
}
