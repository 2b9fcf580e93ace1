package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings

/** What a plugin gets for [ToolboxProxySettings], a marker type of the plugin API with no members. */
class ToolboxProxySettingsImpl : ToolboxProxySettings
