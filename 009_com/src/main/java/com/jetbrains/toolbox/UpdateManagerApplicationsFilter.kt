/*
 * Filters applications for the update manager, accepting every application type except the toolbox
 * itself.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications

class UpdateManagerApplicationsFilter() : ApplicationFilter() {

    override fun accept(applicationType: ApplicationType): Boolean {
        return applicationType != WellKnownApplications.toolbox
    }
}
