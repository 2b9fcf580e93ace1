/*
 * Serializable major version whose order, read from order_value, decides validity, sorting,
 * equality and hashing, while the name only feeds toString.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(val name: String,
    @SerialName("order_value")
    val order: Int,
) : Comparable<ApplicationMajorVersion> {
    /**
     * Only a positive order is valid, so a zero or negative order fails.
     */
    fun isValid(): Boolean {
        return order > 0
    }

    override fun compareTo(other: ApplicationMajorVersion): Int {
        return order - other.order
    }

    // Versions are identified by their order alone; the name is not compared.
    override fun equals(other: Any?): Boolean {
        return other is ApplicationMajorVersion && order == other.order
    }

    override fun hashCode(): Int {
        return order.hashCode()
    }

    override fun toString(): String {
        return "Android Studio" + name
    }

    companion object {
        /**
         * Carries the highest possible order and an empty name.
         */
        val MAX = ApplicationMajorVersion("", Int.MAX_VALUE)
    }
}
