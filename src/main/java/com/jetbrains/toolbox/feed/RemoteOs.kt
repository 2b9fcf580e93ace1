package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The operating system a feed package or patch is for.
 */
@Serializable
enum class RemoteOs {
  @SerialName("windows") Windows,
  @SerialName("mac") MacOs,
  @SerialName("linux") Linux,
}

/**
 * The name the feed gives this OS (its serial name).
 */
val RemoteOs.serialName: String
  get() = RemoteOs.serializer().descriptor.getElementName(ordinal)
