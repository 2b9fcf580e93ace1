/*
 * Bridges stdio and a local SSE endpoint in both directions. Each transport is wrapped into an
 * unbounded channel of JSON-RPC messages. Two coroutines then forward each channel to the opposite
 * transport. The SSE client reads its auth token and project id from environment variables. The
 * message handlers are registered before each transport is started, so no message that arrives
 * early is dropped.
 */
package com.jetbrains.toolbox.feature.mcp.proxy

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/**
 * Runs a Toolbox MCP server with the stdio transport.
 *
 * All it does is pipe the JSON-RPC messages of the stdio transport into an SSE transport connected to the
 * Toolbox SSE endpoint, and vice versa.
 */
internal suspend fun serverMain(port: Int = 3324): Unit = withContext(Dispatchers.Default) {
    val clientTransport = clientTransport(port)
    val serverTransport = serverTransport()

    // messages() also starts each transport, so both connections are open before either relay
    // begins.
    val clientMessages = clientTransport.messages()
    val serverMessages = serverTransport.messages()

    // withContext waits for both launched coroutines, so serverMain returns only after both
    // channels have closed.
    launch {
        clientMessages.relay(serverTransport)
    }

    launch {
        serverMessages.relay(clientTransport)
    }
}

private fun clientTransport(port: Int): Transport {
    // Either variable may be unset; the matching header is then simply left out of every request.
    val token = System.getenv("TB_MCP_AUTH_TOKEN")
    val projectId = System.getenv("TB_MCP_PROJECT_ID")

    val httpClient = HttpClient(CIO) {
        install(SSE)
        defaultRequest {
            token?.let { bearerAuth(it) }
            projectId?.let { headers.append("X-Toolbox-Project-Id", it) }
            // Marks the requests as coming through the stdio proxy.
            headers.append("X-Toolbox-Stdio-Proxy", "")
        }
    }

    return SseClientTransport(
        client = httpClient,
        urlString = "http://localhost:$port/sse"
    )
}

private fun serverTransport(): Transport {
    val source = System.`in`.asSource().buffered()
    return StdioServerTransport(source, System.out.asSink().buffered())
}

private suspend fun Transport.messages(): ReceiveChannel<JSONRPCMessage> {
    // An unlimited buffer means the send inside onMessage never waits on a slow relay on the other
    // side.
    val ch = Channel<JSONRPCMessage>(Channel.UNLIMITED)
    onMessage { ch.send(it) }
    // Closing the channel ends the for loop in relay, which lets serverMain finish.
    onClose { ch.close() }
    start()
    return ch
}

private suspend fun ReceiveChannel<JSONRPCMessage>.relay(to: Transport) {
    for (message in this) {
        to.send(message)
    }
}
