package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Which CPU architectures a distribution runs on, read from its package requirements.
 */
@Serializable
enum class ArchFilter {
  ANY_ARCH,
  ONLY_X64,
  ONLY_ARM64,
}
