/*
 * Stores the unauthorized-mode settings as a durable database entity tied to a server URL, and
 * reads them back as a plain state value. Both set and reset take a change scope and first delete
 * every existing entity of this type, so each call leaves one fresh record; snapshot copies its
 * attributes.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class UnauthorizedConfigEntity(override val eid: EID) : Entity {
  val serverUrl by serverUrlAttr
  val disableBlockingAuthorization by disableBlockingAuthorizationAttr

  fun snapshot(): UnauthorizedConfigState = UnauthorizedConfigState(
    serverUrl = serverUrl,
    disableBlockingAuthorization = disableBlockingAuthorization
  )

  companion object : DurableEntityType<UnauthorizedConfigEntity>(
    UnauthorizedConfigEntity::class,
    ::UnauthorizedConfigEntity,
  ) {
    // Indexed as unique; reset never writes it, so a snapshot after reset gives a null serverUrl.
    private val serverUrlAttr = optionalValue("serverUrl", String.serializer(), Indexing.UNIQUE)

    // Falls back to true when unwritten, as after reset, which matches the UnauthorizedConfig
    // default.
    private val disableBlockingAuthorizationAttr = requiredValue(
      "disableBlockingAuthorization",
      Boolean.serializer(),
    ) { true }

    fun set(scope: ChangeScope, serverUrl: String, config: UnauthorizedConfig) {
      all().forEach { scope.delete(it) }

      with(scope) { new {
        it[Durable.storageKeyAttr] = toolboxStorageKey
        it[serverUrlAttr] = serverUrl
        it[disableBlockingAuthorizationAttr] = config.disableBlockingAuthorization
      } }
    }

    fun reset(scope: ChangeScope) {
      all().forEach { scope.delete(it) }

      with(scope) { new {
        it[Durable.storageKeyAttr] = toolboxStorageKey
      } }
    }
  }
}
