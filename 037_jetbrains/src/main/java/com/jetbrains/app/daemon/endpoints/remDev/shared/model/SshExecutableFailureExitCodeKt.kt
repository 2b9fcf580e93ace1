/*
 * Factory that runs block on a fresh Builder and then builds the result, so block must assign
 * exitCode.
 */
@file:JvmName("SshExecutableFailureExitCodeKt")

package com.jetbrains.app.daemon.endpoints.remDev.shared.model

public fun SshExecutableFailureExitCode(block: SshExecutableFailureExitCode.Builder.() -> Unit): SshExecutableFailureExitCode = SshExecutableFailureExitCode.Builder().apply(block).build()
