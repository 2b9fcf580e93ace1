package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A tool that bundles a client (frontend) for remote development: how that client is launched.
 */
@Serializable
data class ClientToolExtension(
  @Serializable(with = OkioPathSerializer::class) val clientLaunchCommand: Path?,
) : ToolExtension

/** The tool's client extension, when it bundles a client. */
val EphemeralTool.clientExtension: ClientToolExtension?
  get() = extensions.firstNotNullOfOrNull { it as? ClientToolExtension }
