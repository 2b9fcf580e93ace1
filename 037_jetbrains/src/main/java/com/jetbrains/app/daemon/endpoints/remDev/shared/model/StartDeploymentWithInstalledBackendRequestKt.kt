/*
 * Builds a request from a lambda: the block sets Builder properties, then build() constructs the
 * request.
 */
@file:JvmName("StartDeploymentWithInstalledBackendRequestKt")

package com.jetbrains.app.daemon.endpoints.remDev.shared.model

fun StartDeploymentWithInstalledBackendRequest(block: StartDeploymentWithInstalledBackendRequest.Builder.() -> Unit): StartDeploymentWithInstalledBackendRequest = StartDeploymentWithInstalledBackendRequest.Builder().apply(block).build()
