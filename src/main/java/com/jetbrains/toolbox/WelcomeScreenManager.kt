package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

/** Gives the model of the welcome screen shown for a tool's channel. */
interface WelcomeScreenManager {
  fun getModel(channelId: ChannelId): WelcomeScreenModel
}
