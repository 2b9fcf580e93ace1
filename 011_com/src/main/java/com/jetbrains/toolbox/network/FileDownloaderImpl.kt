/*
 * Downloads a URL into a local file, resuming from whatever is already on disk and retrying failed
 * attempts. getFile records the caller's progress in a mutex-guarded map keyed by URL, so a second
 * caller for the same URL first waits for the first caller's progress to finish. It then works out
 * the expected size and calls getFromOffset in a loop, up to 20 times. getFromOffset sends a Range
 * request starting at the current file length and appends the body in chunks, checking for
 * cancellation and a deadline after each chunk.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.awaitFinish
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class FileDownloaderImpl(private val downloadManager: DownloadManager, private val fileSystem: FileSystem, private val coroutineScope: CoroutineScope) : FileDownloader  {
  private val lock = Mutex()
  /**
   * Maps each URL to the progress of the call that owns its download. Only that owning call
   * removes the entry, in getFile's finally block.
   */
  private val activeDownloads = mutableMapOf<String, ActionProgress>()

  override suspend fun getFile(
    url: String,
    targetFile: Path,
    exactSize: Long,
    progress: ActionProgress,
    authorization: String?,
    eTag: String?,
    noCache: Boolean
  ): DownloadResult = getFile(url, targetFile, exactSize, progress, toAuthorizer(authorization), eTag, noCache)

  suspend fun getFile(
    url: String,
    targetFile: Path,
    exactSize: Long,
    progress: ActionProgress,
    authorizer: Authorizer,
    eTag: String?,
    noCache: Boolean
  ): DownloadResult {
    // putIfAbsent runs under the lock, so only one caller can register for a URL. Every later
    // caller gets back the owner's progress and is never registered itself.
    val alreadyStartedProgress = lock.withLock { activeDownloads.putIfAbsent(url, progress )}
    if(alreadyStartedProgress != null) {
      Logger.debug("File $url already exists in download list. Waiting for already started download.")
      alreadyStartedProgress.awaitFinish()

      // Continue only if the other download finished with the exact expected size (or the size is unknown)
      if (alreadyStartedProgress.state.value.isCanceled || (exactSize >= 0 && fileSystem.metadataOrNull(targetFile)?.size != exactSize)) {
        return DownloadResult.Failed("Cancelled")
      }
    }
    try {
      // The size becomes -1 when it is unknown. That happens when the HEAD request fails, which
      // gives -1, or when it has no usable Content-Length, which gives null.
      val size = if (exactSize >= 0) exactSize else tryGetSize(url, authorizer) ?: -1

      val currentFileSize = fileSystem.metadataOrNull(targetFile)?.size ?: 0

      // A file already at the known size returns without a GET. With size -1, a missing file reads
      // as 0, so the download still runs.
      if (currentFileSize == size) return DownloadResult.Downloaded(null, null, null, null, null, size)

      // Counts bytes already on disk toward progress. For example, with currentStep 0 and a
      // 400-byte file, progress advances by 400.
      if (currentFileSize > progress.currentStep) progress.advance(currentFileSize - progress.currentStep)

      progress.totalSteps(size)

      val session = coroutineContext.session
      val newRequest = session.createNewRequest(url, authorizer, eTag, noCache)
      val request = newRequest.get()
      val maxAttempts = 20
      var currentAttempt = 1

      while (true) {
        Logger.trace("Download attempt #$currentAttempt for $url")

        if (progress.state.value.isCanceled) {
          return DownloadResult.Cancelled
        }

        // The offset is read again on every attempt, so bytes appended by a failed attempt are
        // kept and the next attempt resumes after them.
        val offset = fileSystem.metadataOrNull(targetFile)?.size ?: 0
        // The bound checks in getFromOffset use the caller's exactSize, not a size obtained from
        // HEAD.
        val result = getFromOffset(request, offset, targetFile, exactSize, progress)
        val resultName = if (result is DownloadResult.Failed) "${result::class.java.name}:${result.code}" else result::class.java.name

        Logger.trace("Download attempt #$currentAttempt for $url finished with result $resultName")
        when (result) {
          is DownloadResult.Failed -> {
            when (result.code) {
              // These statuses end the loop at once and are not retried.
              HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED, 451 -> return result
              // The server has rejected the requested range, so the file is treated as complete at
              // its current length.
              416 -> return DownloadResult.Downloaded(null, null, null, null, null, fileSystem.metadata(targetFile).size ?: 0)
            }

            if (currentAttempt == maxAttempts) {
              Logger.info("Download attempt #$currentAttempt failed: ${result.error}")
              return DownloadResult.Failed("Failed to download $url in $maxAttempts attempts")
            } else {
              Logger.info("Download attempt #$currentAttempt failed: ${result.error}, retrying...")
              // The backoff grows linearly: attempt n waits n seconds. Before the 20th attempt,
              // the waits add up to 1+…+19 = 190 seconds.
              delay(currentAttempt.toDuration(DurationUnit.SECONDS))
              currentAttempt += 1
            }
          }

          else -> {
            return result
          }
        }
      }
    }  catch (e: AuthorizerException) {
      Logger.warn("Failed to download $url due to auth error: ${e.message}")
      // Authorization errors become a Failed result instead of an exception.
      return DownloadResult.Failed("Failed to download $url due to auth error: ${e.message}")
    } catch (throwable: Throwable) {
      Logger.trace(throwable, "Failed to download $url due to exception")
      Logger.warn("Failed to download $url due to exception: ${throwable.getCollapsedMessages()}. Enable trace to see more details")
      // Every other throwable, cancellation included, is logged and then rethrown to the caller.
      throw throwable
    }finally {
      lock.withLock {
        // The entry is removed only if it is this call's own progress, so a waiting caller never
        // removes the owner's entry.
        if(activeDownloads[url] == progress) activeDownloads.remove(url)
      }
    }
  }

  /**
   * Sends a HEAD request. It returns -1 for an unsuccessful response, and null if Content-Length
   * is missing or not a number.
   */
  private suspend fun tryGetSize(url: String, authorizer: Authorizer): Long? {
    val session = coroutineContext.session
    val newRequest = session.createNewRequest(url, authorizer)
    val request = newRequest.head()
    val response = coroutineContext.httpClient.newCall(request.build()).await()
    return response.use {
      if (!response.isSuccessful) return@use -1
      response.header("Content-Length")?.toLongOrNull()
    }
  }

  private suspend fun getFromOffset(request: Request.Builder, fromByte: Long, targetFile: Path, expectedSize: Long, progress: ActionProgress): DownloadResult {
    if (expectedSize != -1L) {
      // A file longer than expected fails. A file of exactly the expected length counts as
      // downloaded without any request.
      if (fromByte > expectedSize) {
        return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
      } else if (fromByte == expectedSize) {
        return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
      }
    }

    if(fromByte > 0) {
      // OkHttp's header() replaces any earlier value, so reusing the builder across attempts
      // leaves one Range header.
      request.header("Range", "bytes=$fromByte-")
    }

    // The deadline covers the whole attempt, starting before the call. It is only checked after
    // each chunk is read.
    val timeoutTimeMark = TimeSource.Monotonic.markNow() + downloadManager.networkDownloadTimeout

    val call = coroutineContext.httpClient.newCall(request.build())
    val response = call.await()

    return response.use {
      try {
        val existingTargetFileSize = fileSystem.metadataOrNull(targetFile)?.size
        val downloadResult = response.toDownloadResult(existingTargetFileSize)

        // Any non-Downloaded result from the response is returned before the body is touched.
        if (downloadResult !is DownloadResult.Downloaded) return downloadResult

        val contentRangeHeader = response.header("Content-Range")
        Logger.info("Downloading from ${response.request.url} (offset $fromByte, Content-Range: $contentRangeHeader)")

        // Runs in the class's scope, so cancelling the progress cancels the call even while a read
        // is blocked. The job is cancelled in the finally block below.
        val canceledCallbackJob = coroutineScope.launch {
          progress.onCanceled {
            call.cancel()
          }
        }

        // The lifetime of the response body is the lifetime of the response.
        // However, the lifetime of the file sink and bufferedSink are
        // nested to the outer lifetime of the response body.
        try {
        // With no body, the result is recomputed as if the file were empty.
        val body = response.body ?: return response.toDownloadResult(0L)

        body.use {
          body.source().use { source ->
            fileSystem.appendingSink(targetFile).buffer().use { sink ->
              val buffer = sink.buffer
              try {
                while (true) {
                  if (progress.state.value.isCanceled) {
                    call.cancel()
                    return DownloadResult.Cancelled
                  }

                  if (coroutineContext.job.isCancelled) {
                    call.cancel()
                    return DownloadResult.Cancelled
                  }

                  // The call may have been cancelled by the onCanceled callback above. Checking
                  // the progress state separates a user cancel from a cancel for any other reason.
                  if (call.isCanceled()) {
                    if (progress.state.value.isCanceled) {
                      return DownloadResult.Cancelled
                    }
                    return DownloadResult.Failed("Cancelled", response.code)
                  }

                  // Reads at most 2048 bytes into the sink's buffer. The flush writes them to the
                  // file, so the file length on disk stays usable as the next resume offset.
                  val read = source.read(buffer, 2 * 1024)
                  sink.flush()

                  if (read < 0) { // there is nothing more to read
                    break
                  }
                  progress.advance(read)

                  if (timeoutTimeMark.hasPassedNow()) {
                    call.cancel()
                    return DownloadResult.Failed("Timeout", response.code)
                  }
                }
              } catch (io: InterruptedIOException) {
                // InterruptedIOException covers socket timeouts, so those are reported as Timeout.
                call.cancel()
                return DownloadResult.Failed("Timeout", response.code)
              } catch (t: Throwable) {
                call.cancel()
                return DownloadResult.Failed(t.message ?: "Unknown error", response.code)
              }
              sink.writeAll(source)
              sink.flush()
            }
          }
        }

        } finally {
          canceledCallbackJob.cancel()
        }

        return downloadResult
      } catch (throwable: Throwable) {
        // Rethrows CancellationException if this coroutine was cancelled, so a cancellation is
        // never turned into a Failed result.
        coroutineContext.ensureActive()
        Logger.info(throwable, "Error reading ${call.request().url}. ${throwable.message}")
        return DownloadResult.Failed(throwable.message ?: "Unknown error", response.code)
      }
    }
  }
}
