package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.keychain.InsecureKeychainBackend
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking

class KeychainAuthManagerTest {
  private val account = ToolboxEnterpriseAccount(id = "user-1", fullName = "User One", tbeServerUrl = "https://ides.example")
  private val token = OAuthSecureToken(
    accessToken = "access-1",
    refreshToken = "refresh-1",
    scope = null,
    tokenType = "Bearer",
    expiresAt = null,
  )

  private fun authManager(secureStorage: File) = KeychainAuthManager(
    "Enterprise",
    KeychainImpl(InsecureKeychainBackend(secureStorage)),
    TokenRefresher<ToolboxEnterpriseAccount, OAuthSecureToken> { _, _ -> LookupResult.NotFound("no token server in this test") },
    OAuthSecureToken.serializer(),
    Clock.System,
  )

  @Test
  fun `a stored account token is read back after a restart and is gone after logout`(): Unit = runBlocking {
    val secureStorage = Files.createTempDirectory("keychain-test").resolve(".securestorage").toFile()

    authManager(secureStorage).store(account.id, token)

    // A second manager over the same storage file, as after a restart of the program.
    val restarted = authManager(secureStorage)
    val found = restarted.get(account)
    assertIs<LookupResult.Found<AuthToken>>(found)
    assertEquals("Bearer access-1", found.value.header)

    restarted.remove(account.id)
    assertIs<LookupResult.NotFound>(authManager(secureStorage).get(account))
  }
}
