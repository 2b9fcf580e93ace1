package okhttp3

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Observes, modifies, and potentially short-circuits requests going out and the corresponding
 * responses coming back in. Typically interceptors add, remove, or transform headers on the request
 * or response.
 */
fun interface Interceptor {
    /**
     * Must return a response or throw.
     */
    @Throws(IOException::class) fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request

        /**
         * Hands the request to the next interceptor and returns its response. It may throw
         * IOException.
         */
        @Throws(IOException::class) fun proceed(request: Request): Response

        /** Returns the connection the request will be executed on, or null. */
        fun connection(): Connection?

        fun call(): Call

        fun connectTimeoutMillis(): Int

        fun withConnectTimeout(timeout: Int, unit: TimeUnit): Chain

        fun readTimeoutMillis(): Int

        fun withReadTimeout(timeout: Int, unit: TimeUnit): Chain

        fun writeTimeoutMillis(): Int

        fun withWriteTimeout(timeout: Int, unit: TimeUnit): Chain
    }

    /**
     * An empty companion lets extension functions be declared on Interceptor.Companion.
     */
    @Suppress("unused")
    companion object
}
