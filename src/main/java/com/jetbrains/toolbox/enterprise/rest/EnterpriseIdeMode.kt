package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * How an IDE runs, as the IDE Services server tells its settings apart: on this machine, as the
 * backend of a remote development session, or as its thin client.
 */
@Serializable
enum class EnterpriseIdeMode {
  Local,
  RdBackend,
  RdClient,
}
