/*
 * Property delegate that gives each read its own MessageDigest, cloned from one prebuilt instance
 * so that callers never share digest state.
 */
package com.jetbrains.toolbox.platform.security

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

internal class CloningMessageDigest(private val type: String) {
  private val instance = MessageDigest.getInstance(type)

  operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
    return try {
      // Clone throws if the provider's digest is not cloneable.
      instance.clone() as MessageDigest
    }
    catch (t: Throwable) {
      Logger.info(t, "Cannot clone hasher for $type")
      MessageDigest.getInstance(type)
    }
  }
}
