package com.jetbrains.toolbox.interop

/**
 * Chooses whether a forked process runs in user or administrator mode.
 */
enum class RunAsMode {
    RunAsUser,
    RunAsAdministrator
}
