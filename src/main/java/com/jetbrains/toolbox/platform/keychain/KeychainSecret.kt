package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.waitForNotNull

/**
 * Represents an entity whose value is a secret.
 *
 * V property is the type of the secret value.
 */
abstract class KeychainSecret<V : Any>(override val eid: Int, private val entityType: KeychainSecretEntityType<out KeychainSecret<V>, V>) : Entity {
  @Suppress("UNCHECKED_CAST")
  protected fun getServiceIdAttr(): Attributes<KeychainSecret<V>>.Required<String> {
    // The type's attributes are typed to a subtype of this class; the unchecked cast lets them
    // serve as delegates and as the target of set() here.
    return entityType.serviceIdAttr as Attributes<KeychainSecret<V>>.Required<String>
  }

  @Suppress("UNCHECKED_CAST")
  protected fun getAccountAttr(): Attributes<KeychainSecret<V>>.Required<String> {
    return entityType.accountIdAttr as Attributes<KeychainSecret<V>>.Required<String>
  }

  @Suppress("UNCHECKED_CAST")
  private fun getStateAttr(): Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>> {
    return entityType.stateAttr as Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>>
  }

  /**
   * ID of the service from which the secret will be obtained.
   */
  val serviceId: String by getServiceIdAttr()

  /**
   * A name that identifies a secret for a given [serviceId].
   */
  val accountId: String by getAccountAttr()

  /**
   * Optional, so null means no state has been set; a Failure is a non-null state.
   */
  internal val state: KeychainSecretState<V>? by getStateAttr()

  /**
   * Returns secret value, or null if secret has not been set yet.
   * Throws [KeychainSecretException] if the secret was cleared or the last try to get the secret failed.
   */
  fun getSecret(): V? {
    // Reading value on a Failure throws, so only a missing state gives null; a failed or cleared
    // secret never does.
    return state?.value
  }

  /**
   * Suspends until secret is available, or an exception occurred when trying to get the secret.
   * Throws [KeychainSecretException] if the secret was cleared or the last try to get the secret failed.
   */
  suspend fun awaitSecret(): V {
    // Keeps waiting only while no state is set; once a Failure is stored, getSecret throws instead
    // of returning null.
    return waitForNotNull {
      getSecret()
    }
  }

  /**
   * Clears secret value, so it's no longer available.
   * @param message Message to be returned in [KeychainSecretException]
   * @param cause Cause to be returned in [KeychainSecretException]
   */
  context(_: ChangeScope)
  fun clearSecret(message: String, cause: Throwable? = null) {
    // deleted = true makes the thrown message start with "Secret was deleted: ".
    setState(KeychainSecretState.Failure(message, cause, deleted = true))
  }

  /**
   * Set secret value, overriding any previous value.
   * Any execution scopes waiting in [awaitSecret] will be resumed.
   */
  context(_: ChangeScope)
  fun setSecret(value: V) {
    setState(KeychainSecretState.Value(value))
  }

  context(_: ChangeScope)
  internal fun setFailure(message: String, cause: Throwable?) {
    // deleted = false keeps the message as given, so Failure.deleted tells a failed fetch apart
    // from clearSecret.
    setState(KeychainSecretState.Failure(message, cause, deleted = false))
  }

  context(_: ChangeScope)
  private fun setState(state: KeychainSecretState<V>) {
    set(this, getStateAttr(), state)
  }

  override fun toString(): String {
    // Only the two IDs are printed; the secret value never goes into the string.
    return this::class.java.simpleName + "(serviceId=$serviceId, accountId=$accountId)"
  }
}
