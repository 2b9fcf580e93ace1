/*
 * An attempt either requests a redeploy on a given process with a reason, or finishes with a
 * deployment result.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshProcess

internal sealed interface AttemptResult<out R> {
    class Redeploy(val process: SshProcess, val reason: String) : AttemptResult<Nothing>
    class Finished<R>(val result: DeploymentResult<R>) : AttemptResult<R>
}
