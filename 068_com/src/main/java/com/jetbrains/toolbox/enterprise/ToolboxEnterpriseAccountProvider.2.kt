/*
 * Formats an OAuth token's type and access token as one space-separated header string.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.OAuthSecureToken as ToolboxEnterpriseSecureToken

/**
 * Recomputed on each read; type Bearer with token abc gives "Bearer abc".
 */
val ToolboxEnterpriseSecureToken.authorizationHeader: String
    get() = "$tokenType $accessToken"
