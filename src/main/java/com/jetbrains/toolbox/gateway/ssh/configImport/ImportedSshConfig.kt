/*
 * Holds one imported SSH host: its id, optional alias, connection details and recent projects,
 * whose non-null IDE paths autocompletion registers.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.ProjectStub

data class ImportedSshConfig(
    val id: String,
    val alias: String?,
    val sshConnectionInfo: SshConnectionInfo,
    val recentProjects: List<ProjectStub>
) {
    override fun toString(): String =
        "ImportedSshConfig(id='$id', alias=$alias, sshConnectionInfo=$sshConnectionInfo, recentProjects=$recentProjects)"
}
