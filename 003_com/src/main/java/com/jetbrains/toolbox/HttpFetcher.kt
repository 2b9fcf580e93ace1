/*
 * Performs HTTP fetches and resumable file downloads for the ItemContext it is given, turning each
 * response into a FetchResult. Every public method builds a request with buildRequest, runs it on
 * a new client from buildClient, and maps the status through toResult. The fetch variants differ
 * in how extra headers are attached and in whether they block or suspend. download repeats
 * downloadToFile up to 20 times, each attempt resuming from the current length of the destination
 * file and reporting progress and cancellation through the ActionSession. Header names and
 * messages come from the companion's strings table, built once when the companion is initialized.
 */
package com.jetbrains.toolbox

import c.J1
import c.J4
import c.JN
import c.Jj
import c.Jl
import c.Ka
import c.Kb
import c.Kf
import com.a.a.c.j.fR
import d.Nw
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.a.W7

/**
 * settings is read again on every buildClient call, so proxy and configurer values are taken fresh
 * for each request.
 */
class HttpFetcher(private val settings: ItemContext) {

  fun fetchWithHeaderMap(
    url: String,
    etag: String?,
    timeout: Long,
    session: ActionSession,
    headers: Map<String, String>,
    acceptHeader: String?
  ): Pair<FetchResult, ByteArray> {
    // Each map entry is added in iteration order to a new header builder, and the built headers
    // are then attached to the request in one call.
    val okHeaders = JN().apply { headers.forEach { (key, value) -> a(key, value) } }.a()
    val request = buildRequest(url, etag, acceptHeader).a(okHeaders)

    // Any Throwable from running the call, not only IOException, becomes an ErrorResult with an
    // empty body, and strings[2] is used when the exception has no message.
    val response = try {
      buildClient().a(request.b()).a()
    } catch (e: Throwable) {
      return ErrorResult(e.message ?: strings[2]) to ByteArray(0)
    }

    val result = toResult(response)
    // readBody returns null for a missing or unreadable body, and that becomes an empty array, so
    // callers always get a non-null pair.
    val body = readBody(response) ?: ByteArray(0)
    return result to body
  }

  fun fetchWithHeaders(
    url: String,
    etag: String?,
    timeout: Long,
    session: ActionSession,
    headers: fR
  ): Pair<FetchResult, ByteArray> {
    // headers is serialized with JsonSerializer and combined with strings[14] into the value
    // attached below, and no accept value is passed to buildRequest.
    val okHeaders = Kb.a.a(J1.g.a(strings[14]), JsonSerializer.serialize(headers))
    val request = buildRequest(url, etag, null).a(okHeaders)

    val response = try {
      buildClient().a(request.b()).a()
    } catch (e: Throwable) {
      return ErrorResult(e.message ?: strings[2]) to ByteArray(0)
    }

    val result = toResult(response)
    val body = readBody(response) ?: ByteArray(0)
    return result to body
  }

  /**
   * Failures while reading are logged together with a value read from the response and swallowed,
   * and null is returned.
   */
  private fun readBody(response: Kf): ByteArray? = try {
    response.j()?.d()
  } catch (e: Throwable) {
    W7.i.d(e, strings[22] + response.d().d())
    null
  }

  fun fetch(
    url: String,
    etag: String?,
    timeout: Long,
    session: ActionSession,
    acceptHeader: String? = null
  ): Pair<FetchResult, ByteArray> {
    val request = buildRequest(url, etag, acceptHeader).a().b()

    val response = try {
      buildClient().a(request).a()
    } catch (e: ConnectException) {
      val error = strings[31] + request.d().m() + strings[8]
      return ErrorResult(error) to ByteArray(0)
    } catch (e: Throwable) {
      return ErrorResult(e.message ?: strings[2]) to ByteArray(0)
    }

    val result = toResult(response)
    val body = readBody(response) ?: ByteArray(0)
    return result to body
  }

  suspend fun fetchCoroutine(
    url: String, etag: String?, timeout: Long, session: ActionSession, acceptHeader: String? = null
  ): Pair<FetchResult, ByteArray> {
    val request = buildRequest(url, etag, acceptHeader).a().b()

    // The call is awaited without blocking the thread. Failures reported by the callback arrive
    // here as exceptions and are mapped as in fetch, but with different string entries.
    val response: Kf = try {
      buildClient().a(request).awaitResponse()
    } catch (e: ConnectException) {
      val error = strings[17] + request.d().m() + strings[25]
      return ErrorResult(error) to ByteArray(0)
    } catch (e: Throwable) {
      return ErrorResult(e.message ?: strings[33]) to ByteArray(0)
    }

    // This read is not guarded the way readBody is, so an exception while reading propagates out
    // of fetchCoroutine. The body is also read before the status is mapped.
    val body: ByteArray? = response.j()?.b()?.use { it.readBytes() }
    val result = toResult(response)
    return result to (body ?: ByteArray(0))
  }

  // Enqueues the call and suspends until it completes; cancelling the coroutine cancels the call.
  private suspend fun Jj.awaitResponse(): Kf = suspendCancellableCoroutine { continuation ->
    a(object : Jl {
      override fun c(call: Jj, e: IOException) {
        continuation.resumeWithException(e)
      }

      override fun a(call: Jj, response: Kf) {
        continuation.resume(response)
      }
    })
    continuation.invokeOnCancellation { b() }
  }

  /**
   * Three values are always set, etag and acceptType are added only when non-null, and one more
   * fixed pair is always applied last.
   */
  private fun buildRequest(url: String, etag: String?, acceptType: String?) =
    Ka().a(url)
      .a(strings[3], KeepAlive.shared.headerValue())
      .a(strings[37], strings[18])
      .a(strings[32], strings[27])
      .apply { etag?.let { b(strings[40], etag) } }
      .apply { acceptType?.let { b(strings[47], acceptType) } }
      .apply { b(strings[16], strings[42]) }

  /**
   * length, when given, takes the place of the length header, and a missing or non-numeric header
   * gives 0. For example, downloadToFile passes the file length after writing, so a 2xx with a
   * 1048576-long file reports 1048576 whatever the header says. A status outside the listed ones
   * yields an ErrorResult ending with the code, such as 502.
   */
  private fun toResult(resp: Kf, length: Long? = null): FetchResult {
    return when (resp.g()) {
      in 200..299 -> {
        val typeHeader = resp.a(strings[5])
        val etagHeader = resp.a(strings[29])
        val lastModified = resp.a(strings[43])
        val lengthHeader = length ?: resp.a(strings[15])?.toLongOrNull()
        SuccessResult(null, typeHeader, etagHeader, null, lastModified, lengthHeader ?: 0L)
      }
      304 -> NotModifiedResult
      400 -> {
        // A 400 logs two values read from the response before returning a fixed message.
        W7.i.a(strings[38] + resp.d().d() + strings[34])
        W7.i.a(resp.d().f().toString())
        ErrorResult(strings[39])
      }
      401 -> ErrorResult(strings[4])
      403 -> ErrorResult(strings[46])
      404 -> ErrorResult("${resp.d().d()}${strings[8]}")
      500 -> ErrorResult(strings[21])
      else -> ErrorResult(strings[41] + resp.g())
    }
  }

  /**
   * readBytes is the length already on disk. With fileSize 400 and readBytes 500, an ErrorResult
   * is returned before any request is made, and a fileSize of -1 disables this check.
   */
  private fun downloadToFile(request: Ka, readBytes: Long, destFile: File, fileSize: Long, session: ActionSession): FetchResult {
    if (fileSize != -1L && readBytes > fileSize) {
      return ErrorResult(strings[9] + readBytes + strings[6] + fileSize)
    } else if (readBytes > 0) {
      // Continue from the bytes already on disk.
      request.a(strings[10], strings[48] + readBytes + "-")
    }

    val call = buildClient().a(request.b())
    // The call runs synchronously, and an exception here is not caught, so it propagates out of
    // download.
    val response = call.a()
    W7.i.b(strings[44] + response.d().d())
    // Non-2xx responses are closed via use and mapped by toResult, which is how download sees an
    // ErrorResult and retries.
    if (response.g() !in 200..299) return response.use { toResult(it) }

    // The cancellation registration lasts only while the body is copied and is released when this
    // block exits, early returns included.
    session.cancellation().register { call.b() }.use { _ ->
      response.j()?.c()?.let { body ->
        val fileSink = Nw.a(Nw.a(destFile))
        val buffer = fileSink.a()
        body.use {
          fileSink.use {
            while (true) {
              try {
                // Each pass calls body.b with a limit of 16384 and then flushes, so progress and
                // cancellation are checked after every chunk, and a negative return ends the loop.
                val read = body.b(buffer, 16384L)
                fileSink.flush()

                if (read < 0) break

                session.addProgress(read)

                if (session.isCancelled()) {
                  call.b()
                  return Cancelled
                }

                // When call.c() is true, the outcome depends on the session: Cancelled if it was
                // cancelled, otherwise an ErrorResult.
                if (call.c()) {
                  return if (session.isCancelled()) {
                    Cancelled
                  } else {
                    ErrorResult(strings[26])
                  }
                }
              } catch (e: InterruptedIOException) {
                call.b()
                return ErrorResult(strings[49])
              } catch (e: Throwable) {
                call.b()
                return ErrorResult(e.message ?: strings[2])
              }
            }
          }
        }
      } ?: return toResult(response, 0L)
    }

    // A missing body returns length 0. After a full copy, the reported length is the whole file on
    // disk, including bytes written by earlier attempts.
    return toResult(response, destFile.length())
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  fun download(url: String, destFile: File, timeout: Long, session: ActionSession): FetchResult {
    // The timeout argument is given to the session as its total and to downloadToFile as fileSize.
    session.setTotalBytes(timeout)
    // The same request object is reused across attempts, so each downloadToFile call applies its
    // resume value to this one request.
    val request = buildRequest(url, null, null).a()
    val attempts = 20
    for (i in 0 until attempts) {
      // destFile.length() is read again on each attempt, so a retry continues where the previous
      // one stopped.
      val result = downloadToFile(request, destFile.length(), destFile, timeout, session)
      if (result is ErrorResult) {
        W7.i.b(strings[35] + result.message + strings[24])
        // The wait grows linearly: none after the first failure, 5 s after the sixth and 19 s
        // after the twentieth, about 190 s over 20 failures. Any non-error result, Cancelled
        // included, returns at once.
        Thread.sleep(1_000 * i.toLong())
      } else {
        return result
      }
    }
    return ErrorResult(strings[19] + url + strings[7] + attempts + strings[20])
  }

  /**
   * A new client is built per request, and applyCustomizations runs last on the same builder that
   * already carries the proxy and timeout settings.
   */
  private fun buildClient() = J4()
    .applyProxy()
    .applyTimeouts()
    .applyCustomizations()
    .C()

  private fun J4.applyTimeouts() = this.apply {
    b(Duration.ZERO)
    c(Duration.ZERO)
    a(Duration.ZERO)
    a(true)
  }

  private fun J4.applyProxy() = this.apply {
    // When the proxy is disabled the builder is left unchanged. When it is enabled, both an HTTP
    // proxy at the configured host and port and an AuthHeaderInterceptor over settings are added.
    if (settings.proxySettings().isEnabled()) {
      val host = settings.proxySettings().host()
      val port = settings.proxySettings().port()
      a(Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port)))
      a(AuthHeaderInterceptor(settings))
    }
  }

  private fun J4.applyCustomizations() = this.apply {
    settings.clientConfigurer().configure(this)
  }

    companion object {
        /**
         * Filled once when the companion is initialized, and every index used in this class must
         * stay below 50.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table: each segment is prefixed by its length, the two parts use different keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var segmentLength = 15
            var position = -1
            var key = 37
            var secondPart = false
            while (true) {
                position++
                val segment = data.substring(position, position + segmentLength)
                result[count++] = decodeString(key, prepareChars(segment))
                position += segmentLength
                if (position < length) {
                    // The character after a segment gives the next segment's length. At the end of
                    // the data, the second part starts with its own key and length, or decoding
                    // stops if the second part is already done.
                    segmentLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                segmentLength = 6
                position = -1
                key = 73
                secondPart = true
            }
            return result as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                // Only single-character arrays get this extra XOR with 0x70, applied before
                // decodeString's mask.
                charArray[0] = (charArray[0].code xor 0x70).toChar()
            }
            return charArray 
        }
        
        private fun decodeString(xor: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val b = when (i % 7) {
                    0 -> 38
                    1 -> 78
                    2 -> 1
                    3 -> 119
                    4 -> 117
                    5 -> 3
                    else -> 112
                }
                // Each character is XORed with the key combined with a value picked by its
                // position modulo 7, so the mask repeats every seven characters, and the result is
                // interned.
                chars[i] = (chars[i].code xor (xor xor b)).toChar()
            }
            return String(chars).intern()
        }
    }
}
