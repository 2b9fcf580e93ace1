/*
 * Holds one workspace record that kotlinx.serialization reads and writes under the listed keys,
 * where lastModified, icon and hidden default to null and so may be absent from input. Equality,
 * hashing and toString are written by hand over all eight properties. Builder gathers the same
 * values through mutable fields, and build() passes them to the constructor in declaration order.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.properties.Delegates

@Serializable
class Workspace(
  @SerialName("id") val id: String,
  @SerialName("title") val title: String,
  @SerialName("location") val location: String,
  @SerialName("environmentId") val environmentId: String,
  @SerialName("favorite") val favorite: Boolean,
  @SerialName("lastModified") val lastModified: Long? = null,
  @SerialName("icon") val icon: Icon? = null,
  @SerialName("hidden") val hidden: Long? = null
) {
  override fun toString(): String = buildString {
    append("Workspace(")
    append("id=$id, ")
    append("title=$title, ")
    append("location=$location, ")
    append("environmentId=$environmentId, ")
    append("favorite=$favorite, ")
    append("lastModified=$lastModified, ")
    append("icon=$icon, ")
    append("hidden=$hidden")
    append(")")
  }

  /**
   * Two workspaces are equal only when every property matches, and icon is compared through Icon's
   * own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Workspace) return false
    if (id != other.id) return false
    if (title != other.title) return false
    if (location != other.location) return false
    if (environmentId != other.environmentId) return false
    if (favorite != other.favorite) return false
    if (lastModified != other.lastModified) return false
    if (icon != other.icon) return false
    if (hidden != other.hidden) return false
    return true
  }

  /**
   * Combines properties in the same order as equals, and a null property adds 0, so equal
   * workspaces hash alike.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + location.hashCode()
    result = 31 * result + environmentId.hashCode()
    result = 31 * result + favorite.hashCode()
    result = 31 * result + (lastModified?.hashCode() ?: 0)
    result = 31 * result + (icon?.hashCode() ?: 0)
    result = 31 * result + (hidden?.hashCode() ?: 0)
    return result
  }

  class Builder {
    /**
     * Reading a lateinit field that was never set throws UninitializedPropertyAccessException, so
     * build() fails unless all four strings are assigned.
     */
    lateinit var id: String
    lateinit var title: String
    lateinit var location: String
    lateinit var environmentId: String
    /**
     * Reading this delegate before a value is assigned throws IllegalStateException, so favorite
     * must be set before build().
     */
    var favorite by Delegates.notNull<Boolean>()
    var lastModified: Long? = null
    var icon: Icon? = null
    var hidden: Long? = null

    internal fun build(): Workspace = Workspace(
      id,
      title,
      location,
      environmentId,
      favorite,
      lastModified,
      icon,
      hidden
    )
  }
}
