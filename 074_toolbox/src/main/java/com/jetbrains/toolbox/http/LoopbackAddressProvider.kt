/*
 * Singleton supplier of the machine's loopback address, for binding or connecting only on the
 * local host.
 */
package com.jetbrains.toolbox.http

import java.net.Inet4Address
import java.net.InetAddress

internal class LoopbackAddressProvider private constructor() : () -> InetAddress {
    companion object {
        val instance: LoopbackAddressProvider = LoopbackAddressProvider()
    }

    override operator fun invoke(): InetAddress {
        // getLoopbackAddress is the static InetAddress method, so the result may be an IPv6
        // loopback when the JVM prefers IPv6.
        return Inet4Address.getLoopbackAddress()
    }
}
