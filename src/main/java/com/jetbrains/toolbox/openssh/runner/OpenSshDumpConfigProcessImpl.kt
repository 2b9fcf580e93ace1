/*
 * Wraps a config-dump ssh run on the shared base process class, always passing null as its agent
 * conflict.
 */
package com.jetbrains.toolbox.openssh.runner

import kotlinx.coroutines.CoroutineScope

internal class OpenSshDumpConfigProcessImpl(
    override val id: String,
    override val command: Array<String>,
    process: ProcessBuilder,
    scope: CoroutineScope
) : AbstractOpenSshProcess(process = process, sshAgentConflict = null, scope = scope)
