package com.jetbrains.toolbox.gateway.ssh.daemon

import kotlin.time.Duration.Companion.minutes

/** How long a daemon-backed connect waits for the daemon before surfacing an error. */
internal val DAEMON_WAIT_TIMEOUT = 10.minutes
