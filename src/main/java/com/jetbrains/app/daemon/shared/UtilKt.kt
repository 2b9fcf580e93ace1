/*
 * Probes a daemon by sending GET /status and sorts the outcome into StatusCheck.OK, ERROR or
 * NO_RESPONSE. A thrown exception becomes NO_RESPONSE only when isConnectionError matches it, so a
 * refused or dropped connection is told apart from a daemon that answered badly.
 */
@file:JvmName("UtilKt")

package com.jetbrains.app.daemon.shared

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.ClosedByteChannelException
import java.net.ConnectException
import java.net.SocketException

suspend fun HttpClient.checkDaemonResponding(debug: (String) -> Unit): StatusCheck

{
    // Any throwable from the request or from reading the body is turned into a status instead of
    // escaping to the caller.
    return try {
        val response = get("/status")
        val code = response.status
        // The body is read only for the debug log; the result depends on the status code alone, so
        // 503 gives ERROR.
        val body = response.bodyAsText()
        debug("GET /status $code $body")
        if (response.status.isSuccess()) StatusCheck.OK else StatusCheck.ERROR
    } catch (t: Throwable) {
        debug("GET /status failed ${t.javaClass.name}: ${t.message}")
        if (t.isConnectionError()) StatusCheck.NO_RESPONSE else StatusCheck.ERROR
    }
}

fun Throwable.isConnectionError(): Boolean =
    this is ConnectException || this is SocketException
            || this is ClosedByteChannelException
