package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub

/**
 * A project known on an environment before connecting, under the name the gateway's older callers
 * use; it is the plugin API's cached project stub.
 */
@Suppress("DEPRECATION")
typealias ProjectStub = CachedProjectStub
