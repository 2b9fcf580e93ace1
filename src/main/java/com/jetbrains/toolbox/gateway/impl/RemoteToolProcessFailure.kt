/*
 * Runtime exception that keeps a remote stacktrace string and substitutes a fixed message when
 * given null.
 */
package com.jetbrains.toolbox.gateway.impl

class RemoteToolProcessFailure(
    message: String?,
    val remoteStacktrace: String?,
) : RuntimeException(message ?: "Remote tool process failed to launch")
