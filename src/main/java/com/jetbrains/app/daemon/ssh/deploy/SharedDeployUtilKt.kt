/*
 * Holds the package-level logger used by SharedDeployUtil's JSON payload extraction.
 */
@file:JvmName("SharedDeployUtilKt")

package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Methods taking their own logger parameter shadow this one.
 */
internal val logger = Logger.tag("SharedDeployUtil")
