@file:JvmName("LinuxToolExtensionKt")

package com.jetbrains.toolbox.tools.model

/** Returns first extension of type [LinuxToolExtension] the tool has */
val EphemeralTool.linuxExtension
    get() = extensions.asSequence().filterIsInstance<LinuxToolExtension>().firstOrNull()
