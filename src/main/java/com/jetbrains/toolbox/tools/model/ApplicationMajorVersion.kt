/*
 * Models an application major version whose order is serialized under the key order_value;
 * comparison, equality and hashing all use that order alone.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(val name: String, @SerialName(value = "order_value") val order: Int) : Comparable<ApplicationMajorVersion> {
    override operator fun compareTo(other: ApplicationMajorVersion): Int = order - other.order
    /**
     * Names are ignored here, so ("a", 3) equals ("b", 3).
     */
    override fun equals(other: Any?): Boolean = (other as? ApplicationMajorVersion)?.order == order
    override fun hashCode(): Int = order.hashCode()
    override fun toString(): String = "MajorVersion: $name"

    fun toFeedType() = com.jetbrains.toolbox.feed.ApplicationMajorVersion(name, order)

    object Factory
}
