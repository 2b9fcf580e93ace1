package com.jetbrains.toolbox.common

/** The port range under the package name older callers import. */
typealias PortRange = com.jetbrains.toolbox.platform.network.PortRange
