/*
 * Converts project icon data into widget icons.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectIcon
import com.jetbrains.toolbox.project.IconSet

internal fun ProjectIconData.toWidgetIcon(): RemoteEnvironmentProjectIcon {
    // With no else branch, these two cases cover every ProjectIconData; an image fills both
    // IconSet slots.
    return when (this) {
        is ProjectImageIconData -> RemoteEnvironmentProjectIcon.Image(IconSet(image, image))
        is ProjectAvatarIconData -> RemoteEnvironmentProjectIcon.Avatar(this.name, this.avatarSeed)
    }
}
