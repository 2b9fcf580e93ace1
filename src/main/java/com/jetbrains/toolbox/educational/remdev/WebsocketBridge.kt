/*
 * Runs a local TCP-to-WebSocket bridge: `startBridge` binds a loopback server socket and starts an
 * accept thread that runs until `terminate` closes it. Each accepted client gets its own thread
 * and its own WebSocket connection to the relay. Bytes read from the client go out as binary
 * frames, and binary frames from the relay are written back to the client's output stream. The
 * accept thread and `terminate` share the `serverSocket` and `currentTask` fields.
 */
package com.jetbrains.toolbox.educational.remdev

import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import kotlin.Pair
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake
import org.tinylog.kotlin.Logger

class WebsocketBridge {

    /**
     * Accept-loop thread of the current bridge, or null when no bridge is running.
     */
    private var currentTask: Thread? = null
    private var serverSocket: ServerSocket? = null

    /**
     * Opens a local server socket whose connections are proxied to the relay server and returns its port.
     */
    fun startBridge(
        relayServer: String, internalHost: String
    ): Int {
        Logger.info("Starting the bridge")
        // Closes any earlier bridge first, so its socket and port are released before a new one is
        // bound.
        terminate()

        val (newServerSocket, port) = startSocket(40022)
        serverSocket = newServerSocket

        currentTask = Thread {
            // After `terminate` nulls or closes the socket, `accept` fails, the error is logged,
            // and this check ends the loop.
            while (serverSocket != null && serverSocket?.isClosed != true) {
                try {
                    val socket: Socket = serverSocket!!.accept()
                    Logger.trace("Client connected")
                    // A separate thread per client keeps the accept loop free to take further
                    // connections.
                    Thread {
                        Logger.trace("Starting new thread for proxying")
                        try {
                            val inputStream = socket.getInputStream()
                            val outputStream = socket.getOutputStream()
                            var wsClient = connectToWebsocket(relayServer, internalHost, outputStream)
                            try {
                                Logger.trace("Websocket connected")
                                val buffer = ByteArray(1024)
                                var bytesRead = inputStream.read(buffer)
                                while (bytesRead != -1) {
                                    try {
                                        wsClient.send(ByteBuffer.wrap(buffer, 0, bytesRead))
                                    } catch (e: WebsocketNotConnectedException) {
                                        Logger.debug("Reconnecting...")
                                        wsClient.close()
                                        wsClient = connectToWebsocket(relayServer, internalHost, outputStream)
                                        wsClient.send(ByteBuffer.wrap(buffer, 0, bytesRead))
                                    } catch (t: Throwable) {
                                        Logger.warn(t, "Unexpected bridge error")
                                        break
                                    }
                                    bytesRead = inputStream.read(buffer)
                                }
                            } finally {
                                wsClient.close()
                            }
                        } catch (t: Throwable) {
                            Logger.warn(t, "Unexpected bridge error")
                        } finally {
                            // Closing the client socket here runs on every exit path, including a
                            // relay error or end of stream.
                            socket.close()
                            Logger.trace("Client disconnected: " + socket.remoteSocketAddress)
                        }
                    }.start()
                } catch (t: Throwable) {
                    Logger.error(t, "Connection error")
                }
            }
        }
        currentTask?.start()
        // Blocks the caller for two seconds after the accept thread starts, before the port is
        // returned.
        Thread.sleep(2000)

        return port
    }

    fun terminate() {
        serverSocket?.close()
        currentTask?.interrupt()
        serverSocket = null
        currentTask = null
    }

    /**
     * Tries ports upward from `startingPort`; with 40022 and 20, that is 40022 through 40041. Only
     * a `BindException` moves on to the next port.
     */
    private fun startSocket(startingPort: Int, maxRange: Int = 20): Pair<ServerSocket, Int> {
        var port = startingPort
        var socket: ServerSocket? = null

        while (socket == null && port - startingPort < maxRange) {
            try {
                // Binding to the loopback address allows only local clients to connect.
                socket = ServerSocket(port, 0, InetAddress.getLoopbackAddress())
            } catch (e: BindException) {
                Logger.warn("Port $port is not available, trying ${port + 1}...")
                port++
            }
        }

        if (socket == null) {
            throw RuntimeException("Unable to allocate a port")
        }

        return socket to port
    }

    private fun connectToWebsocket(
        relayServer: String, internalHost: String, outputStream: OutputStream
    ): WebSocketClient {
        // The relay URI is the server string and the internal host joined by a slash.
        val uri = "$relayServer/$internalHost"
        Logger.info("Connecting to $uri")
        val websocketUri = URI(uri)
        val wsClient = object : WebSocketClient(websocketUri) {
            override fun onOpen(handshakedata: ServerHandshake?) {}

            override fun onMessage(message: String?) {}

            // Forwards data received from the relay back to the local client
            override fun onMessage(bytes: ByteBuffer) {
                val data = ByteArray(bytes.remaining())
                bytes.get(data)
                outputStream.write(data)
                outputStream.flush()
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {}

            override fun onError(ex: Exception?) {}
        }
        // Waits for the handshake to finish or fail before the client is returned for sending.
        wsClient.connectBlocking()
        return wsClient
    }
}
