/*
 * Downloads a URL into a file, resuming from whatever bytes the file already holds. Concurrent
 * calls for the same URL are tracked in a mutex-guarded map of progress objects, and a caller that
 * finds an entry waits for that download to finish before going on. The main getFile loop reads
 * the local file size and calls getFromOffset with a Range header from that length, retrying
 * non-final failures up to 20 times with a growing delay. getFromOffset appends the body in
 * 2048-byte reads, advances progress, and stops on cancellation, end of stream or its deadline.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.buffer
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

internal class FileDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope
) : FileDownloader {
    /**
     * Guards every read and write of activeDownloads, which is shared by all concurrent getFile
     * calls.
     */
    private val lock = Mutex()
    /**
     * Maps each URL to the progress of the caller that registered it; that caller alone removes
     * the entry in its finally block.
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
    ): DownloadResult {
        // Delegates to the Authorizer overload below.
        return getFile(url, targetFile, exactSize, progress, authorization.toAuthorizer(), eTag, noCache)
    }

    override suspend fun getFile(
        url: String,
        targetFile: Path,
        exactSize: Long,
        progress: ActionProgress,
        authorizer: Authorizer,
        eTag: String?,
        noCache: Boolean
    ): DownloadResult {
        // putIfAbsent returns null when this caller registered itself; otherwise it returns the
        // progress of the download already running for this URL.
        val existingProgress = lock.withLock {
            activeDownloads.putIfAbsent(url, progress)
        }

        if (existingProgress != null) {
            // A waiting caller is not put in the map, and it continues into the normal path only
            // if the other download was not cancelled and, when exactSize is given, the file now
            // has that size.
            existingProgress.awaitFinish()

            if (existingProgress.state.value.isCanceled) {
                return DownloadResult.Failed("Cancelled")
            }

            // For example, with exactSize 100 and an 80-byte file left by the other download, this
            // caller gives up instead of downloading.
            if (exactSize >= 0 && (fileSystem.metadataOrNull(targetFile)?.size ?: -1) != exactSize) {
                return DownloadResult.Failed("Cancelled")
            }
        }

        try {

            // When exactSize is negative, the size comes from a HEAD request, and a null result
            // becomes -1.
            val remoteSize = if (exactSize >= 0) exactSize else tryGetSize(url, authorizer) ?: -1
            val fileSize = fileSystem.metadataOrNull(targetFile)?.size ?: 0
            // A file of 500 bytes against a remote size of 500 returns Downloaded without any GET
            // request.
            if (fileSize == remoteSize) {
                return DownloadResult.Downloaded(null, null, null, null, null, remoteSize)
            }
            // Moves progress up to the bytes already on disk; for example, a 300-byte file with
            // currentStep 100 advances progress by 200.
            if (fileSize > progress.currentStep) {
                progress.advance(fileSize - progress.currentStep)
            }
            progress.totalSteps(exactSize)
            // One builder serves every attempt; Request.Builder.header replaces any earlier Range
            // value, so each attempt sends only its own offset.
            val request = getSession(coroutineContext).createNewRequest(url, authorizer, eTag, noCache).get()
            val maxAttempts = 20

            for (i in 0 until maxAttempts) {

                if (progress.state.value.isCanceled) {
                    return DownloadResult.Cancelled
                }

                // The size is read again on every attempt, so each retry resumes after the bytes
                // earlier attempts appended.
                val fileSize = fileSystem.metadataOrNull(targetFile)?.size ?: 0
                when (val result = getFromOffset(request, fileSize, targetFile, exactSize, progress)) {
                    is DownloadResult.Failed -> when (result.error) {
                        "Authorization required" -> return result
                        "Forbidden" -> return result
                        "Range error" -> return DownloadResult.Downloaded(
                            null,
                            null,
                            null,
                            null,
                            null,
                            fileSystem.metadata(targetFile).size ?: 0L
                        )

                        else -> {
                            // Only errors ending in "not found" stop the loop; the other errors
                            // wait i seconds (0, 1, 2 … 19, so up to 190 seconds in all) before
                            // the next attempt.
                            if (result.error.endsWith("not found")) {
                                return result
                            } else {
                                Logger.info("Download attempt failed: ${result.error}, retrying")
                                delay(i.toDuration(DurationUnit.SECONDS))
                            }
                        }
                    }

                    else -> return result
                }
            }
            // Reached only after all 20 attempts return a retryable failure.
            return DownloadResult.Failed("Failed to download $url in $maxAttempts attempts")
        } catch (e: AuthorizerException) {
            return DownloadResult.Failed("Failed to download $url due to auth error: ${e.message}")
        } finally {
            // The equality check keeps a caller whose putIfAbsent failed from removing the entry
            // of the download it waited on.
            lock.withLock {
                if (activeDownloads[url] == progress) {
                    activeDownloads.remove(url)
                }
            }
        }
    }

    /**
     * Returns null on an I/O error or when Content-Length is missing or not a number, and -1 for
     * an unsuccessful response; the caller maps both to -1.
     */
    private suspend fun tryGetSize(url: String, authorizer: Authorizer): Long? {
        val request = getSession(coroutineContext).createNewRequest(url, authorizer).head()
        val response = try {
            getHttpClient(coroutineContext).newCall(request.build()).await()
        } catch (e: IOException) {
            return null
        }
        response.use {
            return if (it.isSuccessful) {
                it.header("Content-Length")?.toLongOrNull()
            } else {
                -1
            }
        }
    }

    private suspend fun getFromOffset(
        request: Request.Builder,
        fromByte: Long,
        path: Path,
        expectedSize: Long,
        progress: ActionProgress
    ): DownloadResult {
        // An expectedSize of -1 skips these checks; with an expected size of 100, offset 120 fails
        // and offset 100 returns Downloaded without a request.
        if (expectedSize != -1L) {
            if (fromByte > expectedSize) {
                return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
            } else if (fromByte == expectedSize) {
                return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
            }
        }

        // The Range header is sent only when resuming from a non-empty file.
        if (fromByte > 0) {
            request.header("Range", "bytes=$fromByte-")
        }
        // The deadline covers the whole attempt, counted from before the request is sent, and it
        // is checked only after each read.
        val timeoutMark = TimeSource.Monotonic.markNow() + downloadManager.networkDownloadTimeout
        val call = getHttpClient(coroutineContext).newCall(request.build())
        val response = try {
            call.await()
        } catch (e: IOException) {
            return DownloadResult.Failed("Connection failed (${e.message})")
        }
        response.use { res ->
            try {
                // Only a Downloaded result lets the body be read, and that same object is the
                // return value after a complete read.
                val acceptRangeResult = toDownloadResult(res, fileSystem.metadataOrNull(path)?.size)
                if (acceptRangeResult !is DownloadResult.Downloaded) {
                    return acceptRangeResult
                }
                Logger.info("Downloading from ${res.request.url} (offset $fromByte, Content-Range: ${res.header("Content-Range")})")
                // Cancels the call once the progress gets cancelled
                val cancellationJob = coroutineScope.launch {
                    progress.awaitFinish()
                    if (progress.state.value.isCanceled) {
                        call.cancel()
                    }
                }
                try {
                val body = res.body ?: return toDownloadResult(res, 0L)
                body.use { input ->
                    input.source().use { inputSource ->
                        fileSystem.appendingSink(path).buffer().use { fileOut ->
                            try {
                                // Reads go straight into the sink's buffer, and the flush after
                                // each read writes them to the end of the file.
                                val target = fileOut.buffer
                                var eof = false
                                // Each chunk first checks three kinds of cancellation: the
                                // progress, the calling coroutine's job, and the call itself.
                                do {
                                    if (progress.state.value.isCanceled) {
                                        call.cancel()
                                        return DownloadResult.Cancelled
                                    }
                                    if (coroutineContext.job.isCancelled) {
                                        call.cancel()
                                        return DownloadResult.Cancelled
                                    }
                                    // A call cancelled while progress was not cancelled gives
                                    // Failed("Cancelled"), which the retry loop treats as
                                    // retryable.
                                    if (call.isCanceled()) {
                                        return if (progress.state.value.isCanceled) DownloadResult.Cancelled else DownloadResult.Failed(
                                            "Cancelled"
                                        )
                                    }
                                    val bytesRead = inputSource.read(target, 2048)
                                    fileOut.flush()
                                    if (bytesRead < 0L) {
                                        eof = true
                                        break
                                    }

                                    progress.advance(bytesRead)
                                } while (!timeoutMark.hasPassedNow())
                                if (!eof) {
                                    call.cancel()
                                    return DownloadResult.Failed("Timeout")
                                }
                            } catch (e: InterruptedIOException) {
                                call.cancel()
                                return DownloadResult.Failed("Timeout")
                            } catch (t: Throwable) {
                                call.cancel()
                                return DownloadResult.Failed(t.message ?: "Unknown error")
                            }
                            fileOut.writeAll(inputSource)
                            fileOut.flush()


                        }

                    }
                }
                    return acceptRangeResult
                } finally {
                    cancellationJob.cancel()
                }
            } catch (t: Throwable) {
                // Rethrows if the coroutine is no longer active, so its cancellation is not turned
                // into a Failed result.
                coroutineContext.ensureActive()
                Logger.info(t, "Error reading ${call.request().url}. ${t.message}")
                return DownloadResult.Failed(t.message ?: "Unknown error")
            }
        }
    }
}
