package com.jetbrains.toolbox.common.security

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * Property delegate that gives each read its own MessageDigest, cloned from a prototype that is
 * created once. If cloning fails, it falls back to a new instance of the same algorithm.
 */
class CloningMessageDigest(private val type: String) {

    private val instance = MessageDigest.getInstance(type)
    /**
     * The Nothing? receiver type restricts this delegate to top-level properties.
     */
    operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
        return try {
            instance.clone() as MessageDigest
        } catch (cnse: Throwable) {
            Logger.info("Cannot clone hasher for $type: ${cnse.message}")
            MessageDigest.getInstance(type)
        }
    }
}
