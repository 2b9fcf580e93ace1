/*
 * Fetches one feed over HTTP, parses it, and reports the outcome through a shared download status.
 * loadFeedBody builds the request, awaits the call, and on success hands the body stream to the
 * downloader's JSON loader, pairing the parsed feed with an instruction to process includes. Every
 * failure path returns null instead of throwing. I/O failures go through logFailure, which may
 * also flag the status to suppress its error. Header and log text comes from loadFeedStrings,
 * which is filled when the file loads, so indices into it must stay within its eighteen slots.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import okhttp3.Request

import org.tinylog.kotlin.Logger

private suspend fun CoroutineScope.loadFeedBody(
  feedLocation: FeedLocation,
  session: DownloadSession,
  status: FeedDownloadStatus,
  authorizationHeader: String?,
  downloader: ApplicationFeedDownloader,
): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes>? {
  val request = Request.Builder()
    .url(feedLocation.url)
    .header(loadFeedStrings[10], Build.userAgent)
    .apply {
      // The authorization header is added only when a token was obtained; otherwise the request is
      // sent without it.
      if (authorizationHeader != null) {
        header(loadFeedStrings[13], authorizationHeader)
      }
    }
    .build()

  val response = try {
    session.httpClient.newCall(request).await()
  }
  catch (e: IOException) {
    logFailure(e, request, feedLocation, status)
    return null
  }
  catch (e: Throwable) {
    return null
  }

  // use closes the response on every path, including when parsing throws.
  return response.use { resp ->
    if (resp.isSuccessful) {
      runCatching {
        // A missing body yields null without marking the status successful.
        resp.body?.byteStream()?.use { stream ->
          val feed = downloader.applicationFeedJSONLoader.parse(feedLocation.url, stream)
          // Success is recorded only after parsing returns, so a parse exception leaves the flag
          // unchanged.
          status.successful = true
          // A missing response header makes the non-null assertion throw; runCatching turns that
          // into the warning below and a null result.
          ParsedFeed(
            feedLocation.url,
            resp.header(loadFeedStrings[11])!!,
            feed,
          ) to ApplicationFeedDownloader.ProcessIncludes.YES
        }
      }.getOrElse {
        Logger.warn(it, loadFeedStrings[8] + feedLocation.url + loadFeedStrings[0] + it.message)
        null
      }
    }
    else {
      // A 403 on a location marked to skip unauthorized updates moves the stored next update time
      // one day ahead, which is now plus 86,400,000 milliseconds.
      if (resp.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
        downloader.storageManager.storage.update {
          it.copy(nextUpdateTime = Instant.now().plus(1L, ChronoUnit.DAYS).toEpochMilli())
        }
      }
      Logger.warn(loadFeedStrings[12] + feedLocation.url + loadFeedStrings[3] + resp.message)
      null
    }
  }
}

/**
 * Connection, unknown-host and timeout errors each get their own message with the request URL. Any
 * other exception uses its raw message or, when that is null, text built from this scope's string
 * form.
 */
private fun CoroutineScope.logFailure(
  e: IOException,
  request: Request,
  feedLocation: FeedLocation,
  status: FeedDownloadStatus,
) {
  val reason = when (e) {
    is ConnectException -> loadFeedStrings[14] + request.url + loadFeedStrings[1] + e.message
    is UnknownHostException -> loadFeedStrings[4] + request.url + loadFeedStrings[5] + e.message
    is SocketTimeoutException -> loadFeedStrings[17] + request.url + loadFeedStrings[9] + e.message
    else -> e.message ?: (loadFeedStrings[16] + this)
  }

  Logger.warn(loadFeedStrings[7] + feedLocation.url + loadFeedStrings[2] + reason)
  // The status error is suppressed only for an exception whose message equals one table entry;
  // other I/O failures stay reported.
  if (e.message == loadFeedStrings[15]) {
    status.suppressError = true
  }
}

// Masked string table, unpacked in two length-prefixed segments when the file is loaded.
private val loadFeedStrings: Array<String> = run {
  // Each pass decodes one chunk that starts just after the current position, then reads the next
  // character's code as the length of the following chunk. When the first segment runs out,
  // source, key, chunk length and position are reset once, and the loop ends after the second
  // segment.
  val table = Array(18) { "" }
  var count = 0
  var source = ""
  var length = source.length
  var chunk = 3
  var key = 90
  var pos = -1
  var secondPart = false
  while (true) {
    pos++
    table[count++] = decodeString(key, prepareChars(source.substring(pos, pos + chunk)))
    pos += chunk
    if (pos < length) {
      chunk = source[pos].code
      continue
    }
    if (secondPart) {
      break
    }
    secondPart = true
    source = ""
    length = source.length
    chunk = 17
    key = 48
    pos = -1
  }
  table
}

/**
 * Only one-character input gets this extra XOR before decoding; longer strings pass through
 * unchanged.
 */
private fun prepareChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x19).toChar()
  }
  return chars
}

// Removes the XOR mask from each character using the key and a 7-step pad.
private fun decodeString(key: Int, chars: CharArray): String {
  // Example: with key 90, index 0 is XORed with 90 xor 53, which is 111.
  for (i in chars.indices) {
    val pad = when (i % 7) {
      0 -> 53
      1 -> 71
      2 -> 10
      3 -> 119
      4 -> 24
      5 -> 33
      else -> 25
    }
    chars[i] = (chars[i].code xor (key xor pad)).toChar()
  }
  return String(chars).intern()
}
