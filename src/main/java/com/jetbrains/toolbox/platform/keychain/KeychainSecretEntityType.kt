/*
 * Declares the attributes that every keychain secret entity carries and builds new ones.
 * newSecret, run inside a ChangeScope, calls init, which writes the toolbox storage key, service
 * id, account id and an initial Value state. KeychainSecret reads these same attributes back by
 * casting them to its own type.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.reflect.KClass

/**
 * Defines a [DurableEntityType] for entities backed by [KeychainSecret].
 */
abstract class KeychainSecretEntityType<E : KeychainSecret<V>, V : Any>(
  ident: KClass<out E>,
  cons: (Int) -> E,
  val serializer: KSerializer<V>,
) : DurableEntityType<E>(ident, cons) {
  /**
   * Indexed so that entities(serviceId) can find all secrets of one service.
   */
  internal val serviceIdAttr = requiredValue("serviceId", String.serializer(), Indexing.INDEXED)
  internal val accountIdAttr = requiredValue("accountId", String.serializer())

  internal val stateAttr = optionalTransient<KeychainSecretState<V>>("state")

  protected fun entities(serviceId: String): Set<E> {
    return entities(serviceIdAttr, serviceId)
  }

  context(_: ChangeScope)
  protected fun newSecret(serviceId: String, accountId: String, secretValue: V): E = new {
    it.init(serviceId, accountId, secretValue)
  }

  protected fun EntityBuilder.Target<E>.init(serviceId: String, accountId: String, secretValue: V) {
    this[Durable.storageKeyAttr] = toolboxStorageKey
    this[serviceIdAttr] = serviceId
    this[accountIdAttr] = accountId
    // New secrets start as a Value, so getSecret returns secretValue right away.
    this[stateAttr] = KeychainSecretState.Value(secretValue)
  }
}
