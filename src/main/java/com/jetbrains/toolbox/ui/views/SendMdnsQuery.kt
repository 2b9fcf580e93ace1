package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.sendMdnsQuery(status: MutableState<String>) {
    try {
        // A no-argument DatagramSocket binds to any free local port.
        val socket = DatagramSocket()

        val mDNSMessage = byteArrayOf(
            0x00, 0x00,             // Transaction ID
            0x00, 0x00,             // Flags
            0x00, 0x01,             // Questions
            0x00, 0x00,             // Answer RRs
            0x00, 0x00,             // Authority RRs
            0x00, 0x00,             // Additional RRs
            // Query name: "example.local"
            0x07, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(),
            0x05, 'l'.code.toByte(), 'o'.code.toByte(), 'c'.code.toByte(), 'a'.code.toByte(), 'l'.code.toByte(),
            0x00,  // Null-terminated
            0x00, 0x01,             // Query type: A (IPv4 Address)
            0x00, 0x01              // Query class: IN (Internet)
        )

        val multicastAddress = InetAddress.getByName("224.0.0.251")
        val packet = DatagramPacket(mDNSMessage, mDNSMessage.size, multicastAddress, 5353)
        // The inner finally closes the socket whether or not send succeeds. The success text is
        // set only after send returns.
        try {
            socket.send(packet)
            status.value = "mDNS multicast query sent!"
        } finally {
            socket.close()
        }
    } catch (ex: Exception) {
        status.value = ex.message ?: ex.toString()
    }
}
