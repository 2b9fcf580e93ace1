package com.jetbrains.app.network

/*
 * The port range and its errors under the package name the daemon library's callers import; they
 * are the types of com.jetbrains.toolbox.platform.network.
 */

typealias PortRange = com.jetbrains.toolbox.platform.network.PortRange
typealias PortOutOfRangeException = com.jetbrains.toolbox.platform.network.PortOutOfRangeException
typealias InvalidPortRangeException = com.jetbrains.toolbox.platform.network.InvalidPortRangeException
