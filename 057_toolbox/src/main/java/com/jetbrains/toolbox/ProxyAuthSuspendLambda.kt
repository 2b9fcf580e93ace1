/*
 * Sends proxy credentials as the username, a colon, then the password's decimal digits.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.sendCredentials(
  auth: ProxyAuthenticator,
  username: String,
  password: Int,
) {
  auth.settingsManager.sender().send(
      "$username:$password"
  )
}
