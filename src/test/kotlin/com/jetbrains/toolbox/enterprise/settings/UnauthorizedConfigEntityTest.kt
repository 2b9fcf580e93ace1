/*
 * Checks that an UnauthorizedConfigEntity survives a restart. It is written in one kernel session
 * backed by a temporary directory, and db.json must then exist there. A second session on the same
 * directory must read back exactly that one entry as a snapshot.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.rhizome.withInitializedKernel
import fleet.kernel.change
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking

class UnauthorizedConfigEntityTest {
  @Test
  fun `the unauthorized config survives a restart`() = runBlocking {
    val config = Files.createTempDirectory("rhizome")
    val types = listOf(UnauthorizedConfigEntity)
    withInitializedKernel(types, config, Clock.System) {
      change { UnauthorizedConfigEntity.set(this, "https://tbe.example", UnauthorizedConfig(disableBlockingAuthorization = false)) }
    }
    // The first session has ended here, so the store must already be on disk.
    assertTrue(config.resolve("db.json").exists())

    withInitializedKernel(types, config, Clock.System) {
      val stored = change { UnauthorizedConfigEntity.all().map { it.snapshot() } }
      assertEquals(listOf(UnauthorizedConfigState("https://tbe.example", false)), stored)
    }
  }
}
