/*
 * Defines the two install targets a value can take: Local and SSH.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

enum class InstallTarget {
    Local,
    SSH
}
