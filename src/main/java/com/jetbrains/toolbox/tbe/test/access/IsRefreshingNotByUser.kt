/*
 * Tells whether a status is anything other than a user-requested refresh.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

/**
 * For example, Refreshing with reason USER_REQUEST gives false, and any status that is not
 * Refreshing gives true.
 */
internal suspend fun isRefreshingNotByUser(it: ApplicationsRefreshStatus): Boolean =
    if (it is ApplicationsRefreshStatus.Refreshing) it.reason !is ModelUpdateReason.USER_REQUEST else true
