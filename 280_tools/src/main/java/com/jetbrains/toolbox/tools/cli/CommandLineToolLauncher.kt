package com.jetbrains.toolbox.tools.cli

interface CommandLineToolLauncher {
    /**
     * projectPathOrURL may be null, so the shim can be launched without a target.
     */
    suspend fun launch(shim: String, projectPathOrURL: String?)
}
