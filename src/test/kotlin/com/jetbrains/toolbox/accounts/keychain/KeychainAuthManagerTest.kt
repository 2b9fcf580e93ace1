/*
 * Tests the keychain-backed auth manager over a file in a temporary directory. A stored token
 * survives a new manager on the same file and is gone after remove. Two refreshAndGet calls with
 * the same stale token cause a single refresh. authManager builds each manager over the given
 * storage file with the given refresher.
 */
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

  /**
   * The default refresher always returns NotFound, so a test that refreshes must pass its own.
   */
  private fun authManager(
    secureStorage: File,
    refresher: TokenRefresher<ToolboxEnterpriseAccount, OAuthSecureToken> =
      TokenRefresher { _, _ -> LookupResult.NotFound("no token server in this test") },
  ) = KeychainAuthManager(
    "Enterprise",
    KeychainImpl(InsecureKeychainBackend(secureStorage)),
    refresher,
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
    // A third manager confirms that the removal reached the file, not just the second manager's
    // view.
    assertIs<LookupResult.NotFound>(authManager(secureStorage).get(account))
  }

  @Test
  fun `a second caller with the same stale token gets the token the first caller refreshed`(): Unit = runBlocking {
    val secureStorage = Files.createTempDirectory("keychain-test").resolve(".securestorage").toFile()
    var refreshes = 0
    // Counts its calls and returns the previous token with access-2 as its access token.
    val manager = authManager(secureStorage) { _, previous ->
      refreshes++
      LookupResult.Found(previous.copy(accessToken = "access-2"))
    }
    manager.store(account.id, token)
    // stale wraps the stored access-1 token, as a caller would hold it before any refresh.
    val stale = AuthToken(token)

    val first = manager.refreshAndGet(account, stale)
    // The second call passes the same, now outdated, token and must get back the stored access-2
    // rather than trigger another refresh.
    val second = manager.refreshAndGet(account, stale)

    assertIs<LookupResult.Found<AuthToken>>(first)
    assertEquals("Bearer access-2", first.value.header)
    assertIs<LookupResult.Found<AuthToken>>(second)
    assertEquals("Bearer access-2", second.value.header)
    // Both calls together ran the refresher only once.
    assertEquals(1, refreshes)
  }
}
