/*
 * Runs the program's entity store and keychain module twice over the same folder. The first run
 * creates a StringSecret and polls the keychain until an entry for the id is found. The second
 * run, with the store rebuilt from its file, reads the secret back through StringSecret. A check
 * up front makes sure the main module includes the keychain module, so the test covers the module
 * the program actually loads.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.keychain.InsecureKeychainBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.entry.mainModule
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class KeychainSecretsTest {
  @Test
  fun `a secret kept as an entity is written to the keychain and read back after a restart`() = runBlocking {
    assertTrue(platformKeychainModule in mainModule.includedModules, "the program does not load the keychain module")
    val dir = Files.createTempDirectory("keychain-secrets")
    // The backend a Linux machine without a secret service uses.
    val keychain = KeychainImpl(InsecureKeychainBackend(dir.resolve(".securestorage").toFile()))
    val id = Uuid.random()

    // The entity store and the keychain module as the program starts them; the store is rebuilt from its file each time.
    suspend fun program(block: suspend () -> Unit) = withInitializedKernel(listOf(StringSecret), dir, Clock.System) {
      // A child scope of the kernel's coroutine with its own SupervisorJob; it is cancelled in
      // finally, so nothing started in it outlives the run.
      val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
      val koin = koinApplication {
        modules(module { single<CoroutineScope> { scope }; single<Keychain> { keychain } }, platformKeychainModule)
      }.koin
      try {
        block()
      }
      finally {
        // Koin is closed first, then the scope is cancelled.
        koin.close()
        scope.cancel()
      }
    }

    program {
      change { StringSecret.newStringSecret(id, "s3cret") }
      // The write can reach the keychain after the change returns, so the test polls every 50 ms,
      // and the timeout caps the wait at 10 seconds.
      withTimeout(10.seconds) { while (keychain.fetchFromKeychain(id.toString(), "") !is LookupResult.Found) delay(50) }
    }
    program {
      // A new kernel rebuilt from the same folder, so the value must come back through the
      // keychain-backed StringSecret, not from the first run's memory.
      assertEquals("s3cret", withTimeout(10.seconds) { StringSecret.keychainSecretString(id) })
    }
  }
}
