/*
 * Records every URI whose host is "integration-test", logging each one, so tests can inspect
 * arrivals in order.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

class TestJetBrainsProtocolHandler: ProtocolHandler {

    var arrivedLinks = mutableListOf<URI>()
        private set

    override suspend fun canHandle(uri: URI): Boolean {
        return uri.host == "integration-test"
    }

    override suspend fun handle(uri: URI) {
        Logger.info("Got url: $uri")
        arrivedLinks.add(uri)
    }
}
