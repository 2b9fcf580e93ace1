/*
 * Holds the five-second auth method and thirty-second session await timeouts.
 */
package com.jetbrains.toolbox.gateway.ssh

import kotlin.time.Duration.Companion.seconds

private val AUTH_METHOD_AWAIT_TIMEOUT = 5.seconds

private val SESSION_AWAIT_TIMEOUT = 30.seconds
