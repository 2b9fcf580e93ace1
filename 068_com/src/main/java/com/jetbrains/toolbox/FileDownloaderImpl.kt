/*
 * Downloads a URL into a local file, resuming from the bytes already on disk. getFile registers
 * the download with the shared DownloadManager and, if another caller already owns it, waits for
 * that one first. If the local length already matches the known or HEAD-reported size, nothing is
 * fetched. Otherwise it calls getFromOffset up to 20 times with a growing delay. Each call sends a
 * ranged GET and appends the body while advancing the shared ActionProgress.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.InterruptedIOException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

class FileDownloaderImpl(private val downloadManager: DownloadManager) : FileDownloader {
  override suspend fun getFile(url: String,
                               targetFile: File,
                               exactSize: Long,
                               progress: ActionProgress,
                               authorization: String?): DownloadResult {
    val maybeExistingDownload = downloadManager.registerDownload(url, progress)
    //if we are not downloading the url, but someone else does, it should be enough to wait for his completion
    if (maybeExistingDownload != progress) {
      maybeExistingDownload.awaitFinish()
      // After waiting on the other download, a canceled download fails at once. So does a length
      // mismatch, which is only checked when exactSize is known (>= 0). Otherwise the size check
      // below normally returns Downloaded.
      if (maybeExistingDownload.state.value.isCanceled ||
          (exactSize >= 0 && targetFile.length() != exactSize)) return DownloadResult.Failed(
        STRINGS[15]
      )
    }
    val localSize = targetFile.length()
    // A negative exactSize means the size is unknown, so a HEAD request supplies it. A null result
    // becomes -1, which never equals a file length.
    val remoteSize = if (exactSize >= 0) exactSize else tryGetSize(url,
                                                                   authorization) ?: -1L
    if (localSize == remoteSize) {
      // This returns exactSize, not remoteSize, so the result may carry a negative size when the
      // match came from HEAD.
      return DownloadResult.Downloaded(exactSize = exactSize)
    }
    // Bytes already on disk count as progress, so a resume does not restart the progress at zero.
    // Progress is only moved forward, never back.
    if (localSize > progress.currentStep) progress.advance(localSize - progress.currentStep)
    progress.totalSteps(exactSize)

    // One builder serves every attempt. OkHttp's header() replaces an existing value, so each
    // attempt's Range header overwrites the previous one.
    val request = createNewRequest(url, authorization).get()

    // The delay grows linearly: attempt 0 waits 0 ms and attempt 3 waits 3000 ms. Across all 20
    // attempts that is at most 190 seconds of waiting.
    for (currentAttempt in 0 until 20) {
      if (progress.state.value.isCanceled) return DownloadResult.Cancelled
      // The offset is re-read each attempt, so bytes appended by a failed attempt are kept and the
      // next request resumes after them.
      val offset = targetFile.length()
      val result = getFromOffset(request, offset, targetFile, exactSize,
                                 progress)
      if (result is DownloadResult.Failed) {
        // Errors equal to STRINGS[10] or STRINGS[0], or ending in STRINGS[7], stop retrying.
        // STRINGS[5] counts as success with the file's current length.
        when (result.error) {
          STRINGS[10],
          STRINGS[0] -> return result

          STRINGS[5] -> return DownloadResult.Downloaded(
            exactSize = targetFile.length())
        }
        if (result.error.endsWith(
            STRINGS[7]
          )) return result
        Logger.info(
          STRINGS[2] + result.error + STRINGS[20]
        )
        delay(currentAttempt * 1000L)
      } else {
        return result
      }
    }
    return DownloadResult.Failed(
      STRINGS[17] + url + STRINGS[9] + 20 + STRINGS[6]
    )
  }

  /**
   * Returns null when the length header is absent or not numeric, and -1 when the HEAD response is
   * unsuccessful.
   */
  private suspend fun tryGetSize(url: String, authorization: String?): Long? {
    val request = createNewRequest(url, authorization).head().build()

    val call = coroutineContext.httpClient.newCall(request)
    return call.await().use { response ->
      val contentLength = if (response.isSuccessful) response.header(
        STRINGS[28]
      )?.toLongOrNull() else -1L
      contentLength
    }
  }

  @OptIn(ExperimentalTime::class)
  internal suspend fun getFromOffset(request: Request.Builder,
                                     fromByte: Long,
                                     targetFile: File,
                                     expectedSize: Long,
                                     progress: ActionProgress): DownloadResult {
    // -1 marks an unknown size and skips these checks. Otherwise an offset past the size fails,
    // and an offset equal to it is already complete.
    if (expectedSize != -1L) {
      when {
        fromByte > expectedSize -> return DownloadResult.Failed(
          STRINGS[3] + fromByte + STRINGS[26] + expectedSize
        )

        fromByte == expectedSize -> return DownloadResult.Downloaded(
          exactSize = expectedSize)
      }
    }
    if (fromByte > 0) request.header(
        STRINGS[13],
        STRINGS[11] + fromByte
      )
    // The deadline is set once, before the request. With a 30 s timeout, the check inside the read
    // loop fails the attempt 30 s after this point, however steadily bytes arrive.
    val timeoutSinceLastBytesRead = downloadManager.getNetworkDownloadTimeout()
    val timeInterval = timeoutSinceLastBytesRead.seconds.toDuration(DurationUnit.SECONDS) +
                       timeoutSinceLastBytesRead.nano.toDuration(DurationUnit.NANOSECONDS)
    val timeoutMark = TimeSource.Monotonic.markNow().plus(
      timeInterval)
    val call = coroutineContext.httpClient.newCall(request.build())
    return call.await().use { response ->
      try {
        // Only a Downloaded mapping proceeds to copy the body. Any other result is returned
        // unchanged.
        val result = response.toDownloadResult(targetFile.length())
        if (result is DownloadResult.Downloaded) {
          val expectedLength: String? = response.header(
            STRINGS[27]
          )
          Logger.info(
            STRINGS[23] + response.request.url + STRINGS[8] + fromByte + STRINGS[22] + expectedLength + ""
          )
          // A separate coroutine cancels the HTTP call when the progress is canceled. It is
          // cancelled once the copy loop completes normally.
          val onCanceled = GlobalScope.launch {
            progress.onCanceled { call.cancel() }
          }
          val body = response.body
          if (body == null) return response.toDownloadResult(0L)
          body.use {
            val sourceBuffer = body.source()
            val file = targetFile.appendingSink()
            val sinkBuffer = file.buffer()
            sourceBuffer.use { source ->
              sinkBuffer.use { sink ->
                while (true) {
                  try {
                    if (progress.state.value.isCanceled) {
                      call.cancel()
                      return DownloadResult.Cancelled
                    }
                    if (call.isCanceled()) return if (progress.state.value.isCanceled) DownloadResult.Cancelled else DownloadResult.Failed(
                      STRINGS[19]
                    )
                    //read as many bytes as possible and as many as we wish to not return back to the main loop too often
                    //leaving the loop may incur a larger overhead if a consumer is reporting progress
                    var bytesRead = source.read(sinkBuffer.buffer,
                                                2048)
                    sinkBuffer.flush()

                    // A negative count is end of stream.
                    if (bytesRead < 0) break

                    progress.advance(bytesRead)
                    if (timeoutMark.hasPassedNow()) {
                      call.cancel()
                      return DownloadResult.Failed(
                        STRINGS[16]
                      )
                    }
                  } catch (e: InterruptedIOException) {
                    call.cancel()
                    return DownloadResult.Failed(
                      STRINGS[18]
                    )
                  } catch (e: Throwable) {
                    call.cancel()
                    return DownloadResult.Failed(
                      e.message ?: STRINGS[25]
                    )
                  }
                }

                sinkBuffer.writeAll(sourceBuffer)
                sinkBuffer.flush()
              }
            }
          }
          onCanceled.cancel()
          result
        } else {
          result
        }
      } catch (e: Throwable) {
        Logger.info(e,
                    STRINGS[4] + call.request().url + STRINGS[1] + e.message)
        DownloadResult.Failed(e.message ?: STRINGS[21])
      }
    }
  }

  private companion object {
    /**
     * Built once, when the companion object is first initialized.
     */
    private val STRINGS: Array<String> = unpackStrings()

    // Each packed source holds masked chunks; every chunk after the first is prefixed by its length.
    private fun unpackStrings(): Array<String> {
      val strings = arrayOfNulls<String>(29)
      var count = 0
      // Each triple holds packed text, the length of its first chunk and a key. Chunks from both
      // sources fill the 29 slots in order, so the second source's indices follow the first's.
      for ((packed, firstLength, key) in listOf(Triple("", 9, 117), Triple("", 13, 102))) {
        var chunkLength = firstLength
        var pos = 0
        while (true) {
          strings[count++] = unmask(key, prepare(packed.substring(pos, pos + chunkLength)))
          pos += chunkLength
          if (pos >= packed.length) break
          // The length prefix is a single character whose code gives the next chunk's length. pos
          // then skips past it.
          chunkLength = packed[pos].code
          pos++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // A single-character chunk gets an extra xor with 0x24 before unmasking.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x24).toChar()
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions and is combined with the key by xor. Because xor
        // undoes itself, applying the same mask restores the characters.
        val mask = when (i % 7) {
          0 -> 96
          1 -> 19
          2 -> 122
          3 -> 9
          4 -> 62
          5 -> 50
          else -> 36
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
