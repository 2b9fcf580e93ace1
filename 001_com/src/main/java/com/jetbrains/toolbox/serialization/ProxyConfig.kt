/*
 * Holds mutable proxy settings; the defaults are a disabled mode, empty strings and a default
 * ProxyAuth.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq

/**
 * Every parameter has a default, so ProxyConfig() builds with no arguments.
 */
@Gq
data class ProxyConfig(var mode: ProxyMode = ProxyMode.DISABLED, @Gp("config_url") var configUrl: String = "", var host: String = "", var username: String = "", var auth: ProxyAuth = ProxyAuth())
