/*
 * Bridges OkHttp's callback-based calls into coroutines, and reads the DownloadSession and its
 * HTTP client from the coroutine context.
 */
package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException

suspend fun Call.await(): Response {
  return suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
      override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
      }

      override fun onFailure(call: Call, e: IOException) {
        // Cancelling the call makes OkHttp report a failure, and once the coroutine is cancelled
        // that error is dropped.
        if (continuation.isCancelled) return
        continuation.resumeWithException(e)
      }
    })

    continuation.invokeOnCancellation {
      try {
        cancel()
      }
      catch (e: Exception) {
      }
    }
  }
}

/**
 * Throws IllegalStateException when the context holds no DownloadSession.
 */
val CoroutineContext.session: DownloadSession get() = get(DownloadSession.Key) ?: error("No DownloadSession in context")

val CoroutineContext.httpClient: OkHttpClient get() = session.httpClient
