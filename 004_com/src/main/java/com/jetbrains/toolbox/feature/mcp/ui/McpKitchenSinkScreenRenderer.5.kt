/*
 * Compose pieces for adding MCP servers: a card that adds a remote server from a template, an
 * image that falls back to a tinted logo, and a card for a custom stdio server prefilled from a
 * pending request. Each card holds its form values in remembered mutable states. The stdio card
 * hands those states down to the content that edits them. The remote card's add button reads them
 * only when clicked.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Suppress("NAME_SHADOWING", "INVISIBLE_MEMBER", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")
@Composable
private fun AvailableRemoteMcpServerCard(serverId: DxtServerId, templateConfig: McpServerTemplateConfig.Remote)
{
	Text(templateConfig.url)
	
	// OAuth when the server supports it, otherwise unsecured
	val authState = remember {
		// Computed once on first composition; a later template with different flags does not reset
		// the chosen auth.
		mutableStateOf<RemoteServerRequestedAuth>(
			if(templateConfig.supportsAuthorization)
				RemoteServerRequestedAuth.OAuth
			else
				RemoteServerRequestedAuth.Unsecured
		)
	}
	
	
	// Unkeyed, so the typed title survives recompositions and starts empty.
	val titleState = remember { mutableStateOf(TextFieldValue("")) }
	Input(
		value = titleState.value,
		onValueChange = remember { { titleState.component2().invoke(it) } },
		placeholder = "Title",
	)
	
	Authorization(
		supportsAuthorization = templateConfig.supportsAuthorization,
		supportsUnsecured = templateConfig.supportsUnsecured,
		patUrl = templateConfig.patUrl,
		authState = authState,
	)
	
	// The lambda is rebuilt only when serverId changes; title and auth are read from their states
	// at click time, so the latest input is sent. changeDatabase turns it into the click handler.
	IconButton(
		image = GenericImageKeys.add, 
		onClick = remember(
			serverId,
		) {
			{ changeScope: ChangeScope ->
				Statics.mcpFeatureApi.addCustomRemoteMcpServer(
					serverId = serverId, 
					title = titleState.value.text, 
					requestedAuth = authState.value, 
				)
			}
		}.changeDatabase(),
	)
}

@Suppress("NAME_SHADOWING", "INVISIBLE_MEMBER", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")
@Composable
private fun McpServerImage(templateInfo: McpServerTemplateInfo?)
{
	val image = templateInfo?.image
	
	// A missing template or template image shows the generic logo tinted with the primary text
	// colour; template images stay untinted, and both are 5 units.
	if(image == null)
	{
		Image(
			image = Statics.MCP_LOGO, 
			modifier = Modifier.size(5.unit),
			colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
		)
	}
	else
	{
		Image(
			image = image.uiImage, 
			modifier = Modifier.size(5.unit),
		)
	}
}

@Suppress("NAME_SHADOWING", "INVISIBLE_MEMBER", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")
@Composable
private fun AddCustomStdioMcpServerCard()
{
	val request = CustomStdioServerRequest.singleOrNull()
	
	
	// Every field is keyed on request, so a new pending request resets the form; with no request
	// the title is "My New Server" and the directory and command are null.
	val titleState = remember(request, ) { mutableStateOf(TextFieldValue(request?.title ?: "My New Server")) }
	
	val workingDirectoryState = remember(request, ) { mutableStateOf(request?.workingDirectory) }
	val commandState = remember(request, ) { mutableStateOf(request?.command) }
	
	val argumentsState = remember(request, ) {
		// Arguments and env are copied into snapshot collections so that edits trigger
		// recomposition.
		request?.arguments?.toMutableStateList() ?: mutableStateListOf()
	}
	
	val envState = remember(request, ) {
		mutableStateMapOf<String, String>().apply { request?.env?.let { entries -> putAll(entries) } }
	}
	
	// Not keyed on request, so the visibility toggle keeps its value when the form resets and
	// starts off.
	val showSecrets = remember { mutableStateOf(false) }
	
	Expandable(
		// Highlight the card while a pending request is present
		modifier = if(request != null)
			Modifier.animatedBorder(IslandCornerRadius)
		else
			Modifier,
		header = { Header() },
		content = {
			AddCustomStdioMcpServerCard(
				titleState = titleState,
				workingDirectoryState = workingDirectoryState,
				commandState = commandState,
				argumentsState = argumentsState,
				envState = envState,
				showSecrets = showSecrets,
				request = request,
			)
		},
	)
}
