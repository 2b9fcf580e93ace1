/*
 * Shows a macOS Local Network Access explanation with a link to the privacy settings, and a button
 * that sends one mDNS multicast query to trigger that permission check. The send runs on the IO
 * dispatcher in a coroutine scope tied to this composition. Its outcome is written to a remembered
 * status string, which is displayed below the button once it is non-empty. Each click launches a
 * new, independent send.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal object ComposableSingletonsKitchenSink92 {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Coroutines launched from this scope are cancelled when the composable leaves the
        // composition.
        val scope = rememberCoroutineScope()
        val status = remember { mutableStateOf("") }
        val uriHandler = LocalUriHandler.current
        VerticalZebra(
            topPadding = 1.unit
        ) {
            // Clicking the link in the text opens the settings pane through the platform URI
            // handler. The non-breaking spaces keep the settings path from wrapping across lines.
            TaggedText(
                "Show Local Network Access popup on MacOS. After that the request is either permitted or rejected based on the user settings: [link]System\u00A0Preferences\u00A0/\u00A0Privacy[/link]\u00A0/\u00A0Local\u00A0Network. Shown only once, no known way to reset.",
                onLinkClick = {
                    uriHandler.openUri("x-apple.systempreferences:com.apple.preference.security?Privacy")
                }
            )

            Button(text = "Test Local Network Access", onClick = {
                scope.launch(Dispatchers.IO) {
                    try {
                        // The socket is created inside the outer try, so a failure to create it is
                        // also reported in status.
                        val socket = DatagramSocket()

                        // mDNS query message for "example.local"
                        val mDNSMessage = byteArrayOf(
                            0x00, 0x00, // Transaction ID
                            0x00, 0x00, // Flags
                            0x00, 0x01, // Questions
                            0x00, 0x00, // Answer RRs
                            0x00, 0x00, // Authority RRs
                            0x00, 0x00, // Additional RRs
                            0x07, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(), // example
                            0x05, 'l'.code.toByte(), 'o'.code.toByte(), 'c'.code.toByte(), 'a'.code.toByte(), 'l'.code.toByte(), // .local
                            0x00, // null terminator
                            0x00, 0x01, // Type A
                            0x00, 0x01  // Class IN
                        )

                        // IP address of the multicast group
                        val address = InetAddress.getByName("224.0.0.251")
                        // mDNS port
                        val port = 5353

                        // The packet covers the whole message array and is addressed to the
                        // multicast group and port above.
                        val packet = DatagramPacket(mDNSMessage, mDNSMessage.size, address, port)

                        try {
                            socket.send(packet)
                            status.value = "mDNS multicast query sent!"
                        } finally {
                            socket.close()
                        }
                    } catch (e: Exception) {
                        // Any failure replaces the status with its message, or with the
                        // exception's string form when the message is null.
                        status.value = e.message ?: e.toString()
                    }
                }
            })

            // Nothing is shown until the first attempt finishes, because status starts empty.
            if (status.value.isNotEmpty()) {
                Text(status.value)
            }
        }
    }
}
