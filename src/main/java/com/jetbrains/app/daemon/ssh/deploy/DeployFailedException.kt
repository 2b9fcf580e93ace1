/*
 * Wraps a failed deployment result so it can travel as a thrown exception.
 */
package com.jetbrains.app.daemon.ssh.deploy

internal class DeployFailedException(val failed: DeploymentResult.Failed) : Exception()
