package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode

/**
 * Parameters of a new process
 */
data class ProcessParameters(
    /**
     * @property arguments Command line arguments to pass to the tool
     */
    val arguments: List<String> = emptyList(),

    /**
     * @property wait Wait for the process to finish
     */
    val wait: Boolean = false,

    /**
     * @property background Run the tool as a background process
     */
    val background: Boolean = false,

    /**
     * @property additionalEnvironment Define additional environmental variables to run your app with
     */
    val additionalEnvironment: Map<String, String> = emptyMap(),

    /**
     * @property asAdmin Run the tool elevated
     */
    val asAdmin: RunAsMode = RunAsMode.RunAsUser,

    /**
     * @property handleOut Receive the standard output of a launched process.
     */
    val handleOut: (String) -> Unit = {},

    /**
     * @property handleErr Receive the error output of a launched process.
     */
    val handleErr: (String) -> Unit = {},

    /**
     * @property useOpenW On macOS, launch an app bundle through `open -W`, which waits until the app exits
     */
    val useOpenW: Boolean = false
)
