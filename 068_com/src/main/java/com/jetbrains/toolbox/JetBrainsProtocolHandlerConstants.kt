package com.jetbrains.toolbox

/**
 * URI scheme accepted by [JetBrainsProtocolHandler].
 */
const val JETBRAINS_PROTOCOL_SCHEME = ""
