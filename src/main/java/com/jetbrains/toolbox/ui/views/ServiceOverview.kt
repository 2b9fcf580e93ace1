/*
 * Shows one service's product page: a header action button, the service's HTML description and a
 * list of extra links. The generator found for serviceId supplies the name, the description, the
 * links and a live list of instances. Whether the generator requires login decides what the header
 * button does. It either raises a local dialog flag, or opens the first instance or connects in a
 * coroutine. Each link's click handler logs a statistics counter.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

import kotlinx.coroutines.launch

/**
 * Displays product information for a service supported by the toolbox.
 */
@Composable
fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Remembered so the flag survives recomposition; only the sign-in button sets it, always to
    // true.
    var connectSpaceDialogState by remember { mutableStateOf(false) }

    // The !! throws if no generator is registered for serviceId, so callers must pass a known id.
    val serviceGenerator = serviceManager.getServiceGenerator(serviceId)!!
    // collectAsState subscribes to the instance flow, so a changed list recomposes the view and
    // updates hasInstances and the button wording.
    val instances = serviceGenerator.serviceInstances.collectAsState().value
    val hasInstances = instances.isNotEmpty()

    // Falls back to the raw id when the service info has no name
    val title = ViewTitle(trl(serviceManager.getServiceGenerator(serviceId)?.info?.value?.name ?: serviceId))
    val headerRight: @Composable () -> Unit = if (serviceGenerator.requiresLogin) {
        {
            // With zero instances the text is "Sign in to {{service}}…"; with one or more it
            // becomes "Sign in to another {{service}} instance…".
            val buttonMessage = if (hasInstances) {
                i18n.tr(
                    "Sign in to another {{service}} instance…",
                    "service" to serviceGenerator.info.value.name
                )
            } else {
                i18n.tr("Sign in to {{service}}…", "service" to serviceGenerator.info.value.name)
            }
            Button(buttonMessage, primary = true, onClick = { connectSpaceDialogState = true })
        }
    } else {
        {
            // Keyed on instances and hasInstances, so a new instance list rebuilds the lambda and
            // the click sees the current first instance.
            val onClick: () -> Unit = remember(localScope, hasInstances, uriHandler, instances, serviceManager, serviceId) {
                {
                    // rememberCoroutineScope ties this job to the composable, so leaving the view
                    // cancels a pending connect.
                    localScope.launch {
                        if (hasInstances)
                            // first() cannot throw here because hasInstances was true for the same
                            // captured list.
                            uriHandler.openUri(instances.first().instanceUrl)
                        else
                            serviceManager.connect(serviceId, DataloreServiceConfig)
                    }
                }
            }
            Button(i18n.tr("Open…"), primary = true, onClick = onClick)
        }
    }

    IslandView(title, subtitle = headerRight) {
        ScrollableColumn(contentPadding = PaddingValues((2.5).unit)) {

            // The HTML description goes through tr as a translation key before rendering.
            SimpleHtmlView(i18n.tr(serviceGenerator.info.value.productOverview.htmlDescription))

            ViewSeparator()

            ToolLinksList {

                val serviceLinks = serviceGenerator.info.value.productOverview.additionalLinks
                // map runs only to emit one ToolLink per link; its returned list is not kept.
                serviceLinks.map { link ->

                    val linkInfo = ProductOverviewAdditionalLink(link.type, i18n.tr(link.name),
                        link = i18n.tr(link.link))


                    // Keyed on link, so each link keeps its own handler across recompositions.
                    val linkAction = remember(statisticsManager, serviceGenerator, link) {
                        {
                            // Records an OPEN action by mouse, tagged with the service's fusId and
                            // the link type.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
                                action = FusEnums.UIAction.OPEN
                                generator = FusEnums.UIGenerator.MOUSE
                                service = serviceGenerator.fusId
                                linkType = link.type
                            }
                        }
                    }

                    ToolLink(linkInfo, onClick = linkAction)
                }
            }
        }
    }
}
