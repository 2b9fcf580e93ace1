/*
 * Exposes a fixed install directory given at construction.
 */
package com.jetbrains.toolbox.jbclient

import okio.Path

class ClientInstallPathProviderImpl(private val installPath: Path) : ClientInstallPathProvider {
    override val installDirectoryPath: Path
        get() = installPath
}
