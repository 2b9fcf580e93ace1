package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Same tag as the deployer and starter, so all askpass logs group together.
 */
private val LOG = Logger.tag("ssh-askpass")
