/*
 * Plain Exception subclass whose only state is the message passed to its constructor.
 */
package com.jetbrains.app.daemon.ssh.deploy

class ShouldRedeployException(message: String): Exception(message)
