package com.jetbrains.toolbox.gateway.config

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class RemoteProxyPasswordStoreImplTest {
  private class MemoryKeychain : Keychain {
    val secrets = mutableMapOf<String, String>()
    override val backend = "memory"
    override suspend fun writeToKeychain(key: String, secret: String, service: String) {
      secrets[key] = secret
    }
    override suspend fun fetchFromKeychain(key: String, service: String): LookupResult<String> =
      secrets[key]?.let { LookupResult.Found(it) } ?: LookupResult.NotFound("not found")
  }

  @Test
  fun `each environment keeps its own proxy password`() = runBlocking {
    val keychain = MemoryKeychain()
    val provider = DevEnvironmentProviderId("provider")
    RemoteProxyPasswordStoreImpl(keychain, DevEnvironmentId(provider, "a")).publishProxyPassword("first")
    RemoteProxyPasswordStoreImpl(keychain, DevEnvironmentId(provider, "b")).publishProxyPassword("second")
    assertEquals(mapOf("remote-proxy-provider:a" to "first", "remote-proxy-provider:b" to "second"), keychain.secrets)
  }
}
