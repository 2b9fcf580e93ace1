/*
 * Writes log lines to a stream: errors and warnings print the message line and then the full stack
 * trace, while lower levels print one line with only the exception class and message.
 */
package com.jetbrains.app.daemon.logger

import java.io.PrintStream

class PrintStreamLogger(private val stream: PrintStream) : Logger {
    override fun log(level: Level, message: String?, cause: Throwable?) {
        // Enum order makes this true only for ERROR and WARN.
        if (level <= Level.WARN) {
            message?.let { stream.println("[${level.key}] $it") }
            cause?.printStackTrace(stream)
        } else {
            val buf = StringBuilder()
            buf.append("[${level.key}]")

            message?.let {
                buf.append(" ")
                buf.append(message)
            }

            cause?.let {
                buf.append(" ")
                buf.append(cause::class.java.name).append(": ")
                buf.append(cause.message)
            }
            stream.println(buf)
        }
    }
}
