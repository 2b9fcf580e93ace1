/*
 * Severity of a failure: TEMPORARY for an outage already over, PERSISTENT for one still retrying.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

enum class DaemonFailureKind { TEMPORARY, PERSISTENT }
