package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.api.core.auth.OAuthToken

/**
 * Hands a plugin the Authorization header value of one of its account tokens.
 */
internal class PluginTokenWrapper(private val authorizationHeader: String) : OAuthToken {
    override fun getAuthorizationHeader(): String = authorizationHeader
}
