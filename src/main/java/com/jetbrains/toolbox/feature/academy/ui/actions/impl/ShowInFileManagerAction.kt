/*
 * Builds the action that opens the selected course project's location in the system file manager,
 * naming that file manager in the action's label.
 */
package com.jetbrains.toolbox.feature.academy.ui.actions.impl

import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyActions
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyDataKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionImage
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.images.GenericImageKeys

fun showInFileManager(osIntegrationManager: OSIntegrationManager): Action {
    return buildAction(
        AcademyActions.ShowInFileManager,
        trl("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
        ActionImage.Key(GenericImageKeys.Folder)
    ) {
        val data = required(AcademyDataKeys.CourseProjectData)
        callback {
            // The location comes from the context's course project data at the moment the callback
            // runs.
            osIntegrationManager.openPath(data.value.location)
        }
    }
}
