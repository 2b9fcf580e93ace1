package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import kotlinx.serialization.Serializable
import okio.Path.Companion.toPath
import java.net.URI

/**
 * @property cloneUrl The URL from which this repository can be cloned from
 * @property name The name of this repository. We use the basename of the path of the URL (if it can be parsed),
 * without the extension. If the path cannot be parsed, this defaults to the string representation of the full URL.
 */
@Serializable
data class GitRepository(@Serializable(with = PartialUriSerializer::class) override val cloneUrl: URI) : VcsRepository {
  /**
   * URI path "/org/tool.git" gives "tool". Opaque URIs have a null path, so the whole URI string
   * is used. Being outside the constructor, name is not part of equals or hashCode.
   */
  override val name: String = cloneUrl.path?.toPath()?.nameWithoutExtension ?: cloneUrl.toString()
  override val iconSet: IconSet
    get() = IconSet.EMPTY
}
