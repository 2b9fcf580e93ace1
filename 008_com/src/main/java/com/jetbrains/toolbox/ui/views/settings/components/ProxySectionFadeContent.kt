/*
 * Renders the proxy part of the settings form: a field for picking the proxy type, then at most
 * one of three detail panels (system, automatic, or manual HTTP/SOCKS), then a username and
 * password editor. Each panel fades in only while the proxy is enabled and the type matches, and
 * on appearing scrolls the enclosing collapsible section so it is in view. The username is written
 * straight into the settings flow. The password goes through the settings manager and is mirrored
 * in a local state that starts null and is filled once by a launched effect.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.ChildFieldPaddings
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.formField
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * proxyType is fixed when the object is built, so which panel can show depends on the value passed
 * in. The enabled flag is read from settingsState on every recomposition.
 */
internal class ProxySectionFadeContent(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val proxyType: ProxyType,
    private val proxyTypeDescriptions: Map<ProxyType, String>,
    private val settingsManager: SettingsManager,
    private val collapsibleSection: CollapsibleColumnScope,
    private val osIntegration: OSIntegrationManager?,
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope, so it can only be called where
     * such a scope is the receiver. The body itself never uses the scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The FormFields.Proxy marker is attached only while the proxy is enabled. When it is
            // disabled, the field gets a bare Modifier.
            Field(
                if (settingsState.value.proxy.enabled) Modifier.formField(FormFields.Proxy) else Modifier,
                ChildFieldPaddings,
            ) {
                ProxySectionFieldContent(
                    proxyType = proxyType,
                    proxyTypeDescriptions = proxyTypeDescriptions,
                    settingsManager = settingsManager,
                )
            }

            // The three panels are stacked at TopStart in one Box, and animateContentSize smooths
            // the height change when one panel fades out and another fades in.
            Box(Modifier.animateContentSize(fastTween()), contentAlignment = Alignment.TopStart) {
                FastFadeInOut(
                    isVisible = settingsState.value.proxy.enabled && proxyType == ProxyType.SYSTEM,
                    onVisibilityChange = { bringContentIntoViewOnSystemChange(collapsibleSection, it) },
                ) {
                    ProxySectionSystemContent(i18n = i18n, osIntegration = osIntegration)
                }

                FastFadeInOut(
                    isVisible = settingsState.value.proxy.enabled && proxyType == ProxyType.AUTOMATIC,
                    onVisibilityChange = { bringContentIntoViewOnAutomaticChange(collapsibleSection, it) },
                ) {
                    ProxySectionAutomaticContent(
                        i18n = i18n,
                        settingsState = settingsState,
                        settingsManager = settingsManager,
                    )
                }

                // HTTP and SOCKS share the manual panel. For example, switching from HTTP to SOCKS
                // keeps isVisible true, so this panel stays shown.
                FastFadeInOut(
                    isVisible = settingsState.value.proxy.enabled &&
                        (proxyType == ProxyType.HTTP || proxyType == ProxyType.SOCKS),
                    onVisibilityChange = { bringContentIntoViewOnHttpSocksChange(collapsibleSection, it) },
                ) {
                    ProxySectionManualContent(
                        i18n = i18n,
                        settingsState = settingsState,
                        settingsManager = settingsManager,
                    )
                }
            }

            // null until the stored password has been loaded; with no username there is nothing to load
            val proxyPasswordState = remember { mutableStateOf<String?>(if (settingsState.value.proxy.auth.username.isEmpty()) "" else null) }
            // Non-null means loaded. With an empty username the state starts as "", so this is
            // true on the first composition and the effect below skips the fetch.
            val proxyPasswordIsLoaded = readProxyPassword(proxyPasswordState) != null

            // While the password is still null, the secret shows as "" and isLoaded is false. The
            // top padding is twice the default to separate the credentials from the panels above.
            KeyWithSecretValue(
                keyWithSecretValueLabel = i18n.tr("Proxy credentials"),
                description = null,
                keyLabel = i18n.tr("Username"),
                secretLabel = i18n.tr("Password"),
                key = settingsState.value.proxy.auth.username,
                secretValue = readProxyPassword(proxyPasswordState) ?: "",
                isLoaded = proxyPasswordIsLoaded,
                paddingValues = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                    top = DefaultFieldPaddings.calculateTopPadding() * 2,
                    end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
                    bottom = DefaultFieldPaddings.calculateBottomPadding(),
                ),
                onKeyChange = { updateProxyUsername(settingsManager, it) },
            ) { password ->
                updateProxyPassword(settingsManager, proxyPasswordState, password)
            }

            // Keyed on Unit, so it runs once each time this content enters composition. It tests
            // the value computed in that first composition. A null from getProxyPassword is stored
            // as "", so the state always becomes non-null and counts as loaded afterwards.
            LaunchedEffect(Unit) {
                if (proxyPasswordIsLoaded) {
                    return@LaunchedEffect
                }
                writeProxyPassword(proxyPasswordState, settingsManager.getProxyPassword() ?: "")
            }
        }
    }

    private companion object {
        /**
         * The three helpers behave the same: they scroll only when the panel becomes visible, and
         * a panel being hidden causes no scrolling.
         */
        fun bringContentIntoViewOnSystemChange(
            collapsibleSection: CollapsibleColumnScope,
            isContentVisible: Boolean,
        ) {
            if (isContentVisible) collapsibleSection.bringContentIntoView()
        }

        fun bringContentIntoViewOnAutomaticChange(
            collapsibleSection: CollapsibleColumnScope,
            isContentVisible: Boolean,
        ) {
            if (isContentVisible) collapsibleSection.bringContentIntoView()
        }

        fun bringContentIntoViewOnHttpSocksChange(
            collapsibleSection: CollapsibleColumnScope,
            isContentVisible: Boolean,
        ) {
            if (isContentVisible) collapsibleSection.bringContentIntoView()
        }

        /**
         * Reading value during composition subscribes the caller, so a later write triggers
         * recomposition.
         */
        fun readProxyPassword(proxyPasswordState: MutableState<String?>): String? {
            return proxyPasswordState.value
        }

        fun writeProxyPassword(
            proxyPasswordState: MutableState<String?>,
            value: String,
        ) {
            proxyPasswordState.value = value
        }

        /**
         * Only the username is copied into a new settings value. update may rerun the lambda if
         * the flow changes at the same time, so the lambda only builds copies.
         */
        fun updateProxyUsername(settingsManager: SettingsManager, username: String) {
            settingsManager.settings.update {
                it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(username = username)))
            }
        }

        /**
         * The password is first handed to the settings manager and then mirrored locally, so the
         * field shows the typed value. In this code the password never enters the settings flow.
         */
        fun updateProxyPassword(
            settingsManager: SettingsManager,
            proxyPasswordState: MutableState<String?>,
            password: String,
        ) {
            settingsManager.setProxyPassword(password)
            writeProxyPassword(proxyPasswordState, password)
        }
    }
}
