/*
 * Settings page with a timeout field and an SSH config path field, whose values are applied only
 * when the page is hidden. The same validator that judges the path field decides whether the
 * config path is stored. After any change is applied, the provider's timeout is refreshed.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.TextFieldMutable
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import kotlinx.coroutines.flow.StateFlow

class SshSettingsUiPage(
    private val timeoutField: TextFieldMutable,
    private val configPathField: TextFieldMutable,
    private val provider: SshRemoteProvider,
    private val validator: ((String) -> ValidationResult),
    title: LocalizableString
) : UiPage(
    title = title
) {
    override val fields: StateFlow<List<UiField>> = SingleStateFlow(
        listOf(
            timeoutField,
            configPathField
        )
    )

    /**
     * A timeout that is not an integer, such as "10s" or an empty field, skips the whole block, so
     * the config path is not saved either. A valid integer is stored as text under
     * "timeoutSeconds".
     */
    override fun afterHide() {
        (timeoutField.contentState.value).toIntOrNull()?.let { newTimeout ->
            provider.settingsStore.put("timeoutSeconds", newTimeout.toString())

            val configPath = configPathField.contentState.value
            if(validator(configPath) == ValidationResult.Valid) {
                provider.sshConfigPathProvider.setConfigPath(configPath)
            } else {
                // an invalid config path is reset instead of being stored
                provider.sshConfigPathProvider.setConfigPath("")
            }

            provider.refreshTimeout()
        }
    }
}
