/*
 * Renders the overview screen for one service: an island view whose title and top button come from
 * the service's generator, a scrollable body with the product's HTML description and its extra
 * links, and a sign-in dialog shown on demand. The button depends on whether the generator
 * requires login: if so it opens the dialog, otherwise it launches openServiceInstance in a
 * coroutine with the current instances. Link clicks and the dialog's login and register buttons
 * log a usage event through the statistics manager. The dialog's visibility lives in remembered
 * state that the button sets and the dialog's close handler clears.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.SignInToSpaceDialog
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val accountManager = LocalAccountManager.current
    // Here the provider is only used to cancel a pending login when the sign-in dialog is closed.
    val provider = accountManager.space
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Kept across recompositions so the dialog stays open until onCloseDialog resets it to false.
    val showConnectSpaceDialog = remember { mutableStateOf(false) }
    // The non-null assertion throws when no generator is registered for serviceId, so this view
    // must only be shown for known service ids.
    val serviceGenerator = serviceManager.getServiceGenerator(serviceId)!!
    // Collecting the flow as state recomposes the view whenever the instance list changes, so the
    // label follows it; for example, an empty list gives "Sign in to {{service}}…" and one
    // instance gives "Sign in to another {{service}} instance…".
    val instances by serviceGenerator.serviceInstances.collectAsState()
    val hasInstances = instances.isNotEmpty()

    IslandView(
        title = ViewTitle((serviceManager.getServiceGenerator(serviceId)?.info?.value?.name ?: serviceId).trl()),
        button = if (serviceGenerator.requiresLogin) {
            {
                Button(
                    text = if (hasInstances) i18n.tr("Sign in to another {{service}} instance…", "service" to serviceGenerator.info.value.name)
                            else i18n.tr("Sign in to {{service}}…", "service" to serviceGenerator.info.value.name),
                    onClick = { showConnectSpaceDialog.value = true },
                    fullSize = true
                )
            }
        } else {
            {
                Button(
                    text =  i18n.tr("Open…"),
                    onClick = { scope.launch { openServiceInstance(hasInstances, uriHandler, instances, serviceManager, serviceId) } },
                    fullSize = true
                )
            }
        }
    ) {
        ScrollableColumn(paddingValues = PaddingValues(2.5.unit)) {
            SimpleHtmlView(i18n.tr(serviceGenerator.info.value.productOverview.htmlDescription))
            ViewSeparator()
            ToolLinksList {
                serviceGenerator.info.value.productOverview.additionalLinks.forEach { link ->
                    val resolvedLink = ProductOverviewAdditionalLink(link.type, i18n.tr(link.name), i18n.tr(link.link))
                    ToolLink(link = resolvedLink,
                             onClick = {
                                 statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
                                     action = FusEnums.UIAction.OPEN
                                     generator = FusEnums.UIGenerator.MOUSE
                                     service = serviceGenerator.fusId
                                     linkType = link.type
                                 }
                             })
                }
            }
        }
    }

    if (showConnectSpaceDialog.value) {
        // The login and register callbacks only record statistics with source SERVICE_OVERVIEW and
        // service "Space", taking the UI generator that the dialog reports; closing the dialog
        // hides it and cancels the provider's login.
        SignInToSpaceDialog(
                  onLoginButtonClicked = { eventGenerator: FusEnums.UIGenerator ->
                      statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                          action = FusEnums.UIAction.LOGIN
                          generator = eventGenerator
                          source = FusEnums.UISource.SERVICE_OVERVIEW
                          service = "Space"
                      }
                  },
                  onRegisterButtonClicked = { eventGenerator: FusEnums.UIGenerator ->
                      statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                          action = FusEnums.UIAction.REGISTER
                          generator = eventGenerator
                          source = FusEnums.UISource.SERVICE_OVERVIEW
                          service = "Space"
                      }
                  },
                  onCloseDialog = {
                                      showConnectSpaceDialog.value = false
                                      provider.cancelLogin()
                                  }
           )
    }
}
