/*
 * Gives a client's base URL, or null when the client is null.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client

internal class AuthClientBaseUrlSelector {
  suspend operator fun invoke(client: OAuth2Client?): String? {
    return client?.baseUrl
  }
}
