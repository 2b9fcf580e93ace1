/*
 * Factory whose block receives a stateless Builder, so block cannot change the built result.
 */
@file:JvmName("SshExecutableFileNotFoundKt")

package com.jetbrains.app.daemon.endpoints.remDev.shared.model

public fun SshExecutableFileNotFound(block: SshExecutableFileNotFound.Builder.() -> Unit): SshExecutableFileNotFound = SshExecutableFileNotFound.Builder().apply(block).build()
