/*
 * Posts a notification to a local IDE server and turns its reply into a parsed response, or
 * returns null on any failure. The suspend method resolves the IDE's address, has the connector
 * send the request, and reads the reply inside runInterruptible, so cancelling the coroutine
 * interrupts the reading thread. The private reader checks that interrupt flag while skipping
 * leading spaces.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.notification.toDebugMessage

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlin.io.copyTo
import kotlin.text.Charsets

import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.yield
import kotlinx.serialization.decodeFromString

import org.tinylog.kotlin.Logger

class IdeResponseManager(
    private val ideConnector: IdeConnector,
    private val intellijAddressParser: IntellijAddressParser,
) {

    suspend fun postNotificationToIntelliJServer(
        ideItem: LocalFeedItem,
        path: String,
        data: IntelliJApiNotification,
    ): IntelliJNotificationApiResponse? {

        val debugItemDescription = ideItem.toDebugMessage()

        // Returns null without connecting when the address can't be parsed; the base URL is used
        // only in log messages.
        val info = intellijAddressParser.parseIntelliJLocalAddress(ideItem) ?: return null
        val ideUrl = info.baseUrl

        val update = ideConnector.connect(ideItem, path, data, info) ?: return null

        // use closes the response on every path, including the early null returns inside the
        // block.
        return update.use {
            // yield lets a pending cancellation take effect before the blocking read starts.
            yield()
            runInterruptible {
                try {
                    // Only status 200 is accepted; any other code, e.g. 204, is logged and yields
                    // null.
                    if (update.code != 200) {
                        Logger.warn { "IDE $debugItemDescription has returned an invalid response code on $ideUrl: ${update.code} ${update.message}" }
                        return@runInterruptible null
                    }

                    val body = update.body
                    if (body == null) {
                        Logger.warn { "IDE $debugItemDescription has not returned a body in the response code on $ideUrl" }
                        return@runInterruptible null
                    }

                    // An empty or interrupted body gives null here, so the decoder never sees it.
                    val updateJsonStr = body.use { it.byteStream().use { stream -> readResponseString(stream) } }
                        ?: return@runInterruptible null

                    val updateNotificationResponse =
                        jsonx.decodeFromString<IntelliJNotificationApiResponse>(updateJsonStr)

                    Logger.info("IDE $debugItemDescription server notification triggered from $ideUrl: $updateNotificationResponse")
                    return@runInterruptible updateNotificationResponse
                } catch (e: Exception) {
                    Logger.info("IDE $debugItemDescription server connection to $ideUrl cancelled: ${e.message}")
                    return@runInterruptible null
                }
            }
        }
    }

    // Skips leading spaces, then reads the rest of the stream; returns null when interrupted or the stream is empty.
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun readResponseString(input: InputStream): String? {
        var firstByte: Int
        do {
            if (Thread.currentThread().isInterrupted) {
                Logger.debug("${Thread.currentThread()} was interrupted")
                return null
            }
            firstByte = input.read()
        } while (firstByte == ' '.code)

        // A negative value means end of stream, e.g. a body made only of spaces.
        if (firstByte < 0) return null
        if (Thread.currentThread().isInterrupted) return null

        val baos = ByteArrayOutputStream()
        // read already consumed the first non-space byte, so it is written back before the rest is
        // copied.
        baos.write(firstByte)
        input.copyTo(baos)

        return baos.toString(Charsets.UTF_8)
    }
}
