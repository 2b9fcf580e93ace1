package com.jetbrains.toolbox.gateway.impl

import java.net.InetAddress

/**
 * Resolves the target host, mapping wildcard addresses like `0.0.0.0` to their loopback counterparts.
 */
suspend fun resolveRemoteAddress(descriptionHost: String?) = when(descriptionHost) {
    "::" -> InetAddress.getByName("::1")
    "[::]" -> InetAddress.getByName("::1")
    "0.0.0.0" -> InetAddress.getByName("127.0.0.1")
    else -> InetAddress.getByName(descriptionHost)
}
