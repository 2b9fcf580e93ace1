/*
 * Compresses the wrapped body once, at construction, into an in-memory buffer that is replayed on
 * each write.
 */
package com.jetbrains.toolbox.ea

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class GzippedRequestBody(requestBody: RequestBody) : RequestBody() {
    private val gzipped = okio.Buffer().also {
        GzipSink(it).buffer().use(requestBody::writeTo)
    }

    override fun contentType(): MediaType {
        return "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
    }

    override fun contentLength(): Long = gzipped.size

    override fun writeTo(sink: BufferedSink) {
        // copyTo leaves `gzipped` unread, so `writeTo` can run more than once with the same bytes.
        gzipped.copyTo(sink.buffer)
    }
}
