/*
 * Runs on a blocking thread, reading lines from the outer reader and rebuilding framed messages.
 * Each line starting with "RPC " adds its payload to a buffer. A line starting with "RPC _END "
 * adds the last piece and hands the whole text to the outer transport. Lines without the prefix
 * are logged and ignored. When reading stops, the waiting continuation is resumed with a result.
 */
package com.jetbrains.toolbox.rpc

import java.io.EOFException
import java.util.concurrent.CancellationException

import kotlin.Result
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlinx.rpc.krpc.KrpcTransportMessage

import org.tinylog.kotlin.Logger

internal class ReadLoop(
    val outer: RemoteToolboxStreamTransportImpl,
    val threadName: String,
    val cont: CancellableContinuation<Result<Unit>>,
) : () -> Unit {
    override fun invoke() {
        val multiLineMessageBuffer = StringBuilder()

        var exception: Throwable? = null

        try {
            while (true) {
                val line = outer.reader.readLine()
                // A null line means the stream ended. The return still runs the finally block, so
                // finish receives this EOFException.
                if (line == null) {
                    exception = EOFException("EOF reached while reading from ${outer.address}")
                    return
                }

                if (line.isBlank()) continue
                
                Logger.debug("Received message, size: ${line.length}")
                if (line.startsWith("RPC ")) {
                    // This is checked before the plain prefix because "RPC _END " also starts with
                    // "RPC ". For example, "RPC ab" followed by "RPC _END cd" delivers "abcd".
                    if (line.startsWith("RPC _END ")) {
                        // Append the final part and deliver the complete message
                        val stringToAppend = line.removePrefix("RPC _END ")
                        multiLineMessageBuffer.append(stringToAppend)

                        val completeMessage = multiLineMessageBuffer.toString()
                        val message = KrpcTransportMessage.StringMessage(completeMessage)
                        // runBlocking holds this thread until deliverIncoming returns, so no
                        // further line is read before the message is handed over.
                        runBlocking { outer.deliverIncoming(message) }

                        // Cleared after delivery so the next message starts from an empty buffer.
                        multiLineMessageBuffer.clear()
                    } else {
                        val stringToAppend = line.removePrefix("RPC ")
                        multiLineMessageBuffer.append(stringToAppend)
                    }
                } else {
                    Logger.info("Unexpected data received from ${outer.remoteToolboxProcess.address}. Got line '$line'")
                }
            }
        } catch (ex: CancellationException) {
            // suppress
        } catch (ex: InterruptedException) {
            // suppress
        } catch (ex: Exception) {
            exception = ex
            Logger.debug(ex, "$threadName finished due to exception")
        } finally {
            finish(exception)
        }
    }

    private fun finish(exception: Throwable?) {
        Logger.info("Reader thread for ${outer.address} finished")
        // An active continuation means no one cancelled the waiter, so the stop is reported as a
        // failure. When cancellation or interruption left no exception, a generic
        // IllegalStateException is used.
        if (cont.isActive) {
            val cause = exception ?: IllegalStateException(
                "Transport finished without a cancellation and an exception"
            )
            cont.resume(Result.failure(cause))
        } else {
            cont.resume(Result.success(Unit))
        }
    }
}
