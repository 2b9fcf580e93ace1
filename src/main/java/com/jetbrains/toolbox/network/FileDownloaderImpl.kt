/*
 * Downloads a URL into a file on disk, with resuming, retries and progress reporting. getFile
 * first claims the target path in a mutex-guarded map, so that a second caller for the same path
 * waits on the first caller's progress instead of starting its own download. It then learns the
 * size from exactSize or from a HEAD request made by tryHeadRequest, and reuses a file already on
 * disk when its size matches. Otherwise it calls getFromOffset up to 20 times with growing delays.
 * getFromOffset makes one GET, starting from a byte offset when resuming, and streams the body
 * into the file while it checks for cancellation and a deadline.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.awaitFinish
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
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

class FileDownloaderImpl(
  private val downloadManager: DownloadManager,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope
) : FileDownloader {
  /**
   * A coroutine Mutex, so contention suspends callers rather than blocking threads; it guards
   * activeDownloads only for the duration of each map access.
   */
  private val lock = Mutex()
  /**
   * Maps each target path to the progress of the download that owns it; only the owner removes the
   * entry, in getFile's finally block.
   */
  private val activeDownloads = mutableMapOf<Path, ActionProgress>()

  override suspend fun getFile(
    url: String,
    targetFile: Path,
    exactSize: Long,
    progress: ActionProgress,
    eTag: String?,
    noCache: Boolean,
    useRanging: Boolean
  ): DownloadResult {
    targetFile.let { targetPath ->
      lock.withLock { activeDownloads.putIfAbsent(targetPath, progress) }?.let {
        Logger.debug("File from $url that will be stored under $targetFile already exists in download list. Waiting for already started download.")
        it.awaitFinish()
        if (it.state.value.isCanceled || (exactSize >= 0 && fileSystem.metadataOrNull(targetPath)?.size != exactSize)) {
          return DownloadResult.Failed("Cancelled")
        }
      }
    }
    try {
      // A non-negative exactSize skips the HEAD request: exactSize 1000 becomes Ok(1000), while -1
      // sends a HEAD request.
      val headResult = exactSize.takeIf { it >= 0 }?.let { HeadResult.Ok(it) } ?: tryHeadRequest(url, eTag)
      if (headResult is HeadResult.NotModified && eTag != null) {
        return DownloadResult.NotModified
      }
      val downloadedSize = targetFile.let { fileSystem.metadataOrNull(it)?.size ?: 0L }
      // Only an Ok result can match here, because a null content length never equals a Long. For
      // example, 5000 bytes on disk and Content-Length 5000 means the file is reused without a
      // GET.
      if (downloadedSize == (headResult as? HeadResult.Ok)?.contentLength) {
        Logger.info("File $targetFile will be reused as a cached previous download of $url")
        return DownloadResult.Downloaded(null, null, null, null, null, downloadedSize)
      }
      // With ranging, bytes already on disk count as progress, so a resumed download does not start
      // its progress from zero; without it the file is written again from its start.
      if (useRanging && downloadedSize > progress.currentStep) {
        progress.advance(downloadedSize - progress.currentStep)
      }
      // If neither source gives a size, the total becomes the negative exactSize.
      progress.totalSteps((headResult as? HeadResult.Ok)?.contentLength ?: exactSize, true)
      val request = coroutineContext.session.createNewRequest(url, eTag = eTag, noCache = noCache).get()

      //avoid giving up if a single attempt fails
      val maxRetries = 20
      var count = 1
      var lastResult: DownloadResult
      do {
        Logger.trace("Download attempt #$count for $url")
        if (progress.state.value.isCanceled) return DownloadResult.Cancelled

        // The offset is measured again on each attempt, so a retry resumes from whatever earlier
        // attempts managed to write.
        val fromByte = if (useRanging) targetFile.let { fileSystem.metadataOrNull(it)?.size ?: 0L } else 0L
        lastResult = getFromOffset(request, fromByte, targetFile, exactSize, progress = progress, etag = eTag)

        val errorCodeLog: String = if (lastResult is DownloadResult.Failed) {
          "${lastResult.javaClass.name}:${lastResult.code}"
        } else lastResult.javaClass.name

        Logger.trace("Download attempt #$count for $url finished with result $errorCodeLog")

        if (lastResult is DownloadResult.Failed) {
          // Range not satisfiable: the file on disk is already complete
          if (lastResult.code == 416) {
            // A 416 means the requested start is past the end of the resource, which is taken as
            // the file already being complete on disk.
            return DownloadResult.Downloaded(null, null, null, null, null, targetFile.let { fileSystem.metadata(it).size } ?: 0L)
          }

          // These statuses end the download at once, because retrying would not change the answer.
          if (lastResult.code in listOf(
              HttpURLConnection.HTTP_UNAUTHORIZED,
              HttpURLConnection.HTTP_FORBIDDEN,
              HttpURLConnection.HTTP_NOT_FOUND,
              451
            )
          ) {
            return lastResult
          }

          if (count == maxRetries) {
            Logger.info("Download attempt #$count failed: ${lastResult.error}")
            return DownloadResult.Failed("Failed to download $url in $maxRetries attempts")
          } else {
            Logger.info("Download attempt #$count failed: ${lastResult.error}, retrying...")
            // The delay grows by one second per attempt: 1 s after the first attempt and 19 s
            // after the 19th, giving 190 s of waiting in all before the 20th failure gives up.
            delay(count.toDuration(DurationUnit.SECONDS))
          }
        }

        count++
      } while (lastResult is DownloadResult.Failed)
      return lastResult
    }
    catch (e: Exception) {
      Logger.trace(e, "Failed to download $url due to exception")
      Logger.warn("Failed to download $url due to exception: ${getCollapsedMessages(e)}. Enable trace to see more details")
      // The exception is rethrown after logging; the finally block still releases the path.
      throw e
    }
    finally {
      lock.withLock {
        // The equality check stops a caller that only waited on another download from removing an
        // entry it does not own.
        if (activeDownloads[targetFile] == progress) activeDownloads.remove(targetFile)
      }
    }
  }

  /**
   * Network errors become HeadResult.Error instead of exceptions, so getFile can still go on to
   * the GET. Cancellation is rethrown, so that cancelling the coroutine still stops it.
   */
  private suspend fun tryHeadRequest(url: String, etag: String?): HeadResult {
    val request = coroutineContext.session.createNewRequest(url, eTag = etag).head()
    val call = coroutineContext.httpClient.newCall(request.build())
    val response =
      try {
        call.await()
      }
      catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Logger.trace(t) { "Get #$url failed with unexpected exception. Enable HTTP logs for debugging" }
        return HeadResult.Error
      }
    return response.use {
      // A 304 is neither successful nor a redirect in OkHttp, so it needs its own branch. An
      // unfollowed 3xx becomes Redirect, and a missing or unparsable Content-Length becomes -1.
      if (!response.isSuccessful && !response.isRedirect) {
        if(response.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
          Logger.trace { "Get #$url finished with response code ${response.code}" }
          HeadResult.NotModified
        } else {
          Logger.trace { "Get #$url failed with response code ${response.code}. Enable HTTP logs for debugging" }
          HeadResult.Error
        }
      }
      else {
        Logger.trace { "Get #$url finished with response code ${response.code}" }
        if (!response.isSuccessful) HeadResult.Redirect
        else HeadResult.Ok(response.header("Content-Length")?.toLongOrNull() ?: -1L)
      }
    }
  }

  private suspend fun getFromOffset(request: Request.Builder,
                                    fromByte: Long,
                                    file: Path,
                                    expectedSize: Long,
                                    progress: ActionProgress, etag: String?): DownloadResult {
    // With a known size, no request is needed when the file is already complete. An offset past
    // the end fails: expected 1000 with 1200 on disk gives "Response is too long".
    if (expectedSize != -1L) {
      when {
        fromByte == expectedSize -> return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
        fromByte > expectedSize -> return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
      }
    }
    if (fromByte > 0) {
      request.header("Range", "bytes=$fromByte-")
    }

    // One deadline covers the whole attempt, starting before the call; it is only checked after
    // each chunk is read.
    val timeout = TimeSource.Monotonic.markNow() + downloadManager.networkDownloadTimeout
    val call = coroutineContext.httpClient.newCall(request.build())
    val response =
      try {
        call.await()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        // If the coroutine was cancelled, this throws instead of returning Failed, so cancellation
        // is not retried as an ordinary error.
        coroutineContext.ensureActive()
        Logger.debug(t, "Unexpected error while reading ${call.request().url}")
        Logger.info("Unexpected error while reading ${call.request().url}. ${t.message} Enable debug for more details")
        return DownloadResult.Failed(t.message ?: "Unknown error")
      }
    return response.use {
      try {
        val downloadResult = response.toDownloadResult(file.let { fileSystem.metadataOrNull(it)?.size })
        // Any result other than Downloaded is returned before the body is touched, so nothing is
        // written to the file.
        if (downloadResult !is DownloadResult.Downloaded) {
          return downloadResult
        }
        val downloadLocation = response.request.url
        val contentRange = response.header("Content-Range")
        Logger.info("Downloading from $downloadLocation (offset $fromByte, Content-Range: $contentRange)")
        // Watches the progress from the outer scope and cancels the call when the progress is
        // cancelled, which also interrupts a read blocked on the network. It is cancelled in the
        // finally block so it does not outlive this attempt.
        val cancellationJob = coroutineScope.launch {
          progress.awaitFinish()
          if (progress.state.value.isCanceled) call.cancel()
        }
        try {
          val body = response.body ?: return response.toDownloadResult(0L)
          body.use { responseBody ->
            val source = responseBody.source()
            // Resuming appends to the bytes already on disk; a full download writes the file again
            // from its start.
            val sink = if (fromByte > 0) fileSystem.appendingSink(file).buffer()
            else file.let { fileSystem.sink(it).buffer() }
            // Reads go straight into the sink's own buffer, and the flush after each read moves
            // them into the file, so an interrupted attempt keeps what it received.
            val buffer = sink.buffer
            source.use {
              sink.use {
                try {
                  do {
                    if (progress.state.value.isCanceled) {
                      call.cancel()
                      return DownloadResult.Cancelled
                    }
                    if (coroutineContext.job.isCancelled) {
                      call.cancel()
                      return DownloadResult.Cancelled
                    }
                    // The call may have been cancelled by cancellationJob or by a timeout. It
                    // counts as Cancelled only if the progress says so; otherwise it returns
                    // Failed so that getFile retries.
                    if (call.isCanceled()) {
                      return if (progress.state.value.isCanceled) DownloadResult.Cancelled
                      else DownloadResult.Failed("Cancelled", response.code)
                    }
                    val readResult = source.read(buffer, 2048)
                    sink.flush()
                    if (readResult < 0) break
                    progress.advance(readResult)
                    // A timeout returns Failed, so getFile retries; with ranging, the retry
                    // resumes from the bytes written so far.
                    if (timeout.hasPassedNow()) {
                      call.cancel()
                      return DownloadResult.Failed("Timeout", response.code)
                    }
                  }
                  while (true)
                }
                catch (ex: InterruptedIOException) {
                  // Okio reports its I/O timeouts as InterruptedIOException, so this case is
                  // treated as a timeout like the deadline above.
                  call.cancel()
                  return DownloadResult.Failed("Timeout", response.code)
                }
                catch (t: Throwable) {
                  call.cancel()
                  return DownloadResult.Failed(t.message ?: "Unknown error", response.code)
                }

                sink.writeAll(source)
                sink.flush()
              }
            }
          }
        } finally {
          cancellationJob.cancel()
        }
        // The Downloaded result was computed from the response before the body was read and is
        // returned unchanged.
        downloadResult
      }
      catch (t: Throwable) {
        // Any other failure while reading is reported as Failed with the status code, unless the
        // coroutine itself was cancelled.
        coroutineContext.ensureActive()
        Logger.debug(t, "Unexpected error while reading ${call.request().url}. ${t.message}")
        Logger.info("Unexpected error while reading ${call.request().url}. ${t.message} Enable debug for more details")
        return DownloadResult.Failed(t.message ?: "Unknown error", response.code)
      }
    }
  }
}

/** What a HEAD request tells about the file before it is downloaded. */
private sealed interface HeadResult {
  /**
   * A contentLength of -1 means the server sent no usable Content-Length, so this result can never
   * match a file on disk.
   */
  data class Ok(val contentLength: Long) : HeadResult
  data object NotModified : HeadResult
  /**
   * getFile handles Redirect like Error: neither gives a size nor allows a cached file to be
   * reused.
   */
  data object Redirect : HeadResult
  data object Error : HeadResult
}

/** The messages of [t] and of its causes, joined in one line. */
private fun getCollapsedMessages(t: Throwable): String =
  generateSequence(t) { it.cause?.takeIf { cause -> cause !== it } }.joinToString(": ") { it.message ?: it.javaClass.simpleName }
