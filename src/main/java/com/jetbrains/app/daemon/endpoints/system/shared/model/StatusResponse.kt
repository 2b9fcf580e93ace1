package com.jetbrains.app.daemon.endpoints.system.shared.model

/** The daemon's answer on /status (its version and process id), under the system endpoints' name. */
typealias StatusResponse = com.jetbrains.app.daemon.client.ktor.model.StatusResponse
