package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel

/**
 * The tools an installer or an administrator put on the machine for the app to take over, one
 * file per channel.
 */
interface PreinstalledChannelFileHelper {
  fun getAll(): Map<ChannelId, PreinstalledChannel>
}
