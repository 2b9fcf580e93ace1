package com.jetbrains.app.daemon.agent.deploy

/**
 * A download (its URL and sha256) under the name the daemon library's JBR table uses; it is the
 * plugin API's DistributionInfo.
 */
typealias DaemonDistributionInfo = com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
