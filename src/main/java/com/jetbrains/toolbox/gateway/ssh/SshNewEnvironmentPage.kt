package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The SSH provider's page that adds an environment from a host, a user and a port. The fields are read as the
 * connection string `-p port user@host`, so EndpointFactory checks them as it checks any (an empty host is refused).
 */
class SshNewEnvironmentPage(private val provider: SshRemoteProvider) : UiPage(provider.i18n.ptrl("New SSH connection")) {
  private val hostField = TextField(provider.i18n.ptrl("Host"), "", TextType.General)
  private val userField = TextField(provider.i18n.ptrl("Username"), "", TextType.General)
  private val portField = TextField(provider.i18n.ptrl("Port"), "", TextType.General)

  override val fields: StateFlow<List<UiField>> = MutableStateFlow(listOf(hostField, userField, portField))

  override val actionButtons: StateFlow<List<RunnableActionDescription>> = MutableStateFlow(
    listOf(
      object : RunnableActionDescription {
        override val label: LocalizableString = provider.i18n.ptrl("Add")

        // A failure is shown under the host field, and the action does not run.
        override fun validate(): Boolean {
          val failure = EndpointFactory.create(connectionString()) as? EndpointCreationResult.Failure
          hostField.modifiers.value = listOfNotNull(failure?.let { FieldModifier.Error(it.reason) })
          return failure == null
        }

        override fun run() {
          createEnvironment()
        }
      }
    )
  )

  private fun connectionString(): String {
    val port = portField.contentState.value.trim().takeIf { it.isNotEmpty() }?.let { "-p $it " }.orEmpty()
    val user = userField.contentState.value.trim().takeIf { it.isNotEmpty() }?.let { "$it@" }.orEmpty()
    return "ssh " + port + user + hostField.contentState.value.trim()
  }

  fun createEnvironment() {
    val endpoint = (EndpointFactory.create(connectionString()) as? EndpointCreationResult.Success)?.connectionInfo ?: return
    provider.pluginScope.launch {
      provider.runCreateEnvironment({}, endpoint, { _, _ -> }, null, false)
    }
  }
}
