/*
 * Bridges Ktor client logging to the app logger, sending each message at debug level.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.logger.debug
import io.ktor.client.plugins.logging.Logger

class KtorLogger(
    private val logger: com.jetbrains.app.logger.Logger
) : Logger {
    override fun log(message: String) {
        logger.debug(message)
    }
}
