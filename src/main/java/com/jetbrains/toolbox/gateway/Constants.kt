/*
 * String ids in two groups, Gateway and Fus prefixed; both groups use the value "local" for their
 * local id.
 */
package com.jetbrains.toolbox.gateway

const val GatewayLocalId = "local"
const val GatewayRecentsId = "recents"
const val GatewayDummyId = "dummy"
const val GatewaySshId = "ssh"
const val GatewayCodeCanvasId = "spaceport"

const val FusLocalId = "local"
const val FusCodeCanvasId = "codecanvas"
const val FusCoderId = "coder"
const val FusGitpodId = "gitpod"
