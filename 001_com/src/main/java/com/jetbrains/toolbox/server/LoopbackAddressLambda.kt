/*
 * Supplies the local loopback address, so a server bound to it is reachable only from this
 * machine.
 */
package com.jetbrains.toolbox.server

import java.net.Inet4Address
import java.net.InetAddress

internal object loopbackaddresslambda : () -> InetAddress {
   override fun invoke(): InetAddress {
      val address = Inet4Address.getLoopbackAddress()
      return address
   }
}
