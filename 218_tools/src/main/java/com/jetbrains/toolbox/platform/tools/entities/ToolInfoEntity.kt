package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolDownloadLocalRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest

/**
 * A tool is idle only when it has no update, install or local-download request pending.
 */
fun ToolInfoEntity.isIdle(): Boolean {
    return toolUpdateRequest() == null &&
        toolInstallRequest() == null &&
        toolDownloadLocalRequest() == null
}
