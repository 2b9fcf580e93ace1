package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectIcon

internal fun ProjectIconData.toWidgetIcon(): RemoteEnvironmentProjectIcon {
    // There is no else branch, so every ProjectIconData subtype must be listed here.
    return when (this) {
        is ProjectImageIconData -> RemoteEnvironmentProjectIcon.Image(this.iconSet)
        is ProjectAvatarIconData -> RemoteEnvironmentProjectIcon.Avatar(this.name, this.avatarSeed)
    }
}
