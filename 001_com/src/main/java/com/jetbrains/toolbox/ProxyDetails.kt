package com.jetbrains.toolbox

/**
 * Encapsulates proxy settings.
 *
 * @property enabled if true, proxy settings should be used.
 * @property host proxy host name or address.
 * @property username optional proxy authentication user name.
 * @property password optional proxy authentication password
 * @property scheme scheme to use for the proxy.
 * @property timeout timeout value.
 */
data class ProxyDetails (
 private val enabled: kotlin.Boolean?, 
 val host: String?, 
 private val username: String?, 
 private val password: String?, 
 private val scheme: String?, 
 private val timeout: Long): ProxyResult() {
    
}
