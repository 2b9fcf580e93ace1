/*
 * Checks whether a channel's installation directory and its parent may be written, either as a
 * yes/no answer through FilePermissions or a FileSystem, or as a WriteAccess level that separates
 * policy denials from permission denials. A directory with no parent never counts as writable.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.WriteAccess
import okio.FileSystem

/**
 * Whether Toolbox may overwrite [Channel.installationDirectory]
 */
fun Channel.canOverwriteInstallationDirectory(filePermissions: FilePermissions) =
    installationDirectory.parent?.let { filePermissions.isWritable(it) && filePermissions.isWritable(installationDirectory) } ?: false

fun Channel.canOverwriteInstallationDirectory(fileSystem: FileSystem) =
    installationDirectory.parent?.let { fileSystem.isWritable(it) && fileSystem.isWritable(installationDirectory) } ?: false

/**
 * Reports the write access state of [Channel.installationDirectory] and its parent.
 */
fun Channel.installationWriteAccess(filePermissions: FilePermissions): WriteAccess {
    val parent = installationDirectory.parent ?: return WriteAccess.DeniedByPermissions
    // Stays true until a policy denial is seen, while a permission denial or Unknown on either
    // path returns at once; e.g. parent Allowed and directory DeniedByPolicy yields
    // DeniedByPolicy.
    var unrestricted = true
    listOf(parent, installationDirectory).forEach {
        when (filePermissions.writeAccess(it.toNioPath())) {
            WriteAccess.Allowed -> {}
            WriteAccess.DeniedByPolicy -> unrestricted = false
            WriteAccess.DeniedByPermissions,
            WriteAccess.Unknown -> return WriteAccess.DeniedByPermissions
        }
    }
    return if (unrestricted) WriteAccess.Allowed else WriteAccess.DeniedByPolicy
}
