/*
 * Opens a kernel in a temp folder with the provider, environment and Retractor entity types, then
 * upserts a provider and an environment. Retractor.cascadeDelete ties the environment's deletion
 * to the provider. A second upsert with the same id must return the same entity. Deleting the
 * provider must remove the environment and leave no Retractor entity behind.
 */
package com.jetbrains.toolbox.platform.environments

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.rhizome.Retractor
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking

class EnvironmentEntityTest {
  @Test
  fun `an environment is found by its unique id and goes with its provider`() = runBlocking {
    val types = listOf(ProviderEntity, EnvironmentEntity, Retractor)
    withInitializedKernel(types, Files.createTempDirectory("rhizome"), Clock.System) {
      val id = EnvironmentId(Uuid.random())
      val (provider, environment) = change {
        val provider = ProviderEntity.upsert(ProviderId("local"), "Local")
        val environment = EnvironmentEntity.upsert(id, "first", provider)
        // Registered inside the same change that creates both entities, so the link exists before
        // any later change.
        with(Retractor) { provider.cascadeDelete(this@change, environment) }
        provider to environment
      }

      // The unique id finds the same entity again; nothing new is made.
      val again = change { EnvironmentEntity.upsert(id, "renamed", provider) }
      assertSame(environment, again)
      change { assertEquals(listOf(environment), EnvironmentEntity.all().toList()) }

      // Deleting only the provider; the environment's removal has to come from the cascade.
      change { provider.delete() }
      change {
        assertFalse(environment.exists())
        assertEquals(emptySet(), EnvironmentEntity.all())
        assertEquals(emptySet(), Retractor.all())
      }
    }
  }
}
