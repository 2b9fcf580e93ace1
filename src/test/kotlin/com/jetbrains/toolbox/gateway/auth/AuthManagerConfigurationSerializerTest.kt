/*
 * Round-trips plugin account wrappers through AuthManagerConfigurationSerializer. It also checks
 * that decoding skips an entry it cannot read while keeping the others.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.gateway.PluginId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant

class AuthManagerConfigurationSerializerTest {
  /**
   * A minimal Account that carries only an id and a server string.
   */
  private data class PlainAccount(override val id: String, val server: String) : Account

  private val serializer = AuthManagerConfigurationSerializer(PluginId("plugin"), PlainAccount::class.java)

  @Test
  fun `the accounts read back as written, an unreadable entry left out`() {
    val account = PluginAccountWrapper("a", "a", Instant.fromEpochSeconds(100), 8.hours, PlainAccount("a", "https://example.com"))
    val text = serializer.encode(listOf(account))

    assertEquals(listOf(account), serializer.decode(text))
    // Puts {"id": 1} in as the first array element, just after the first '['. Decoding still
    // returns only the valid account.
    assertEquals(listOf(account), serializer.decode(text.replaceFirst("[", "[{\"id\": 1},")))
  }
}
