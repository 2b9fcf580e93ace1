/*
 * Renders the overview screen for one service: it looks up the service's generator, collects its
 * live instance list, and shows the translated HTML description followed by the service's links.
 * The header action depends on whether the generator requires login, showing either a sign-in
 * button that sets a remembered flag or an open button that runs openService in a coroutine. While
 * the flag is set, the sign-in dialog is shown. Its callbacks log login and register usage events,
 * and dismissing it clears the flag and cancels the pending login.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.SignInToSpaceDialog
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

@Composable
fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val accountManager = LocalAccountManager.current
    val provider = accountManager.space
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var connectSpaceDialogState by remember { mutableStateOf(false) }

    // The non-null assertion means an unknown serviceId throws here during composition.
    val serviceGenerator =
        serviceManager.getServiceGenerator(serviceId)!!
    // collectAsState makes the screen recompose whenever the instance list changes, so
    // hasInstances and the sign-in label stay current.
    val instances = serviceGenerator.serviceInstances.collectAsState().value
    val hasInstances = instances.isNotEmpty()
    // Falls back to the raw serviceId as the title when the generator or its name is missing.
    val title = trl(
        serviceManager.getServiceGenerator(serviceId)?.info?.value?.name ?: serviceId
    )

    val signInAction = @Composable {
        // With at least one instance the label offers another instance, otherwise a first sign-in.
        val signInText =
            if (hasInstances) i18n.tr(
                "Sign in to another {{service}} instance…",
                "service" to serviceGenerator.info.value.name
            )
            else i18n.tr(
                "Sign in to {{service}}…",
                "service" to serviceGenerator.info.value.name
            )
        Button(signInText, {
            connectSpaceDialogState = true
        }, isDefault = true)
    }
    val openAction = @Composable {
        Button(i18n.tr("Open…"), {
            // The scope comes from rememberCoroutineScope, so openService is cancelled if this
            // screen leaves composition.
            scope.launch {
                openService(hasInstances, uriHandler, instances, serviceManager, serviceId)
            }
        }, isDefault = true)
    }

    View(
        title = ViewTitle(title),
        actions = if (serviceGenerator.requiresLogin) signInAction else openAction
    ) {
        val desc = i18n.tr(serviceGenerator.info.value.productOverview.htmlDescription)
        SimpleHtmlView(desc)

        ViewDelimiter()

        ToolLinksList {
            ServiceLinks(serviceGenerator, i18n, statisticsManager)
        }
    }

    // The flag survives recomposition through remember and is set only by the sign-in button.
    if (connectSpaceDialogState) {
        SignInToSpaceDialog({
            statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                this.action = FusEnums.UIAction.LOGIN
                // The callback's argument is recorded as the event's generator field.
                this.generator = it
                this.source = FusEnums.UISource.SERVICE_OVERVIEW
                this.service = "Space"
            }
        }, {
            statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                this.action = FusEnums.UIAction.REGISTER
                this.generator = it
                this.source = FusEnums.UISource.SERVICE_OVERVIEW
                this.service = "Space"
            }
        }, {
            // Hides the dialog and also aborts the provider's in-progress login.
            connectSpaceDialogState = false
            provider.cancelLogin()
        })
    }
}
