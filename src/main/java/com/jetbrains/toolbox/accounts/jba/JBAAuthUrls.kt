/*
 * Holds the OAuth endpoints, both redirect URIs and an optional signup URL, with the redirect URIs
 * defaulting to shared constants.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_OAUTH_MANUAL_REDIRECT_URI
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_OAUTH_REDIRECT_URI

data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val manualRedirectUri: String = JBA_OAUTH_MANUAL_REDIRECT_URI,
    val redirectUri: String = JBA_OAUTH_REDIRECT_URI,
    // Where a new account is created; null while no config names one.
    val signupUrl: String? = null,
) {
    /**
     * Builds both endpoints from one base, so base B gives B/oauth2/auth and B/oauth2/token, while
     * signupUrl stays null.
     */
    constructor(
        baseUrl: String,
        manualRedirectUri: String = JBA_OAUTH_MANUAL_REDIRECT_URI,
        redirectUri: String = JBA_OAUTH_REDIRECT_URI
    ) : this(
        "$baseUrl/oauth2/auth",
        "$baseUrl/oauth2/token",
        manualRedirectUri,
        redirectUri
    )
}
