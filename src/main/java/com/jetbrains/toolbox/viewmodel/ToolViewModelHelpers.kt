package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/** The state's title in [i18n]; while a configurator is applied, the configurator's name as it changes. */
fun ToolDescription.State.displayNameStateFlow(i18n: I18n): StateFlow<String> =
    (this as? ToolDescription.State.Updating)?.configurator?.mapState { it.localize(i18n) } ?: SingleStateFlow(title.localize(i18n))

/** The link as the tool screens show it: its name and address in [i18n]. */
fun ProductOverviewAdditionalLink.toToolLink(toolId: ToolId, i18n: I18n): ToolLinkViewState =
    ToolLinkViewState(toolId, type, i18n.tr(name), i18n.tr(link))
