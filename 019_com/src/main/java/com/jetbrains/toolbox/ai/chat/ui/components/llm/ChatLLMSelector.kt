/*
 * Renders a model picker for the chat UI. The stateful ChatLLMSelector reads the current chat and
 * the gateway state, decides which models to offer and whether picking is allowed, and sends a
 * choice either to the existing chat's session or into a new-chat state. It hands the list to the
 * stateless overload, which sorts the models, groups them by provider into popup sections and
 * shows the current model in the anchor. Two private helpers lay out provider headers and model
 * rows with the same spacing.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.llm

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.ai.chat.ui.collectCurrentChat
import com.jetbrains.toolbox.ai.chat.ui.getIcon
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.SelectorWithPopup
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.theme.LocalTooltipStyle

private val LLMItemContentInterval = 1.unit
val LLMItemContentIconSize = 2.unit

@Composable
fun ChatLLMSelector(modifier: Modifier = Modifier, tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement) {
    val currentChat = collectCurrentChat()
    val transientState = ChatTransientStateEntity.singleOrNull()
    // With no transient state entity, the gateway counts as Loading, which leaves the selector
    // disabled.
    val state = transientState?.gatewayState ?: AIGatewayVisibleState.Loading
    val ready = state as? AIGatewayVisibleState.Available
    // Until the gateway is Available, the only option is the chat's current model, so a Loading
    // state gives a one-item list.
    val availableProfiles = ready?.profiles ?: listOf(currentChat.llm)
    val selectorEnabled = ready != null
    val i18n = LocalI18n.current
    val isExistingChat = currentChat is ExistingChatState

    // takeIf makes the warning text null unless the selector is enabled and the chat already
    // exists, so new chats and disabled selectors get no warning.
    TooltipArea(
        tooltip = i18n.tr("Changing models for existing chats can lead to worse experience").takeIf { selectorEnabled && isExistingChat },
        placement = tooltipPlacement
    ) {
        // The handler is remembered with isExistingChat and currentChat as keys, so it is rebuilt
        // when the chat changes and never writes to a stale chat; changeDatabase turns the
        // ChangeScope lambda into the plain callback that the stateless selector expects.
        val onLlmChange = changeDatabase(remember<ChangeScope.(LLMPointer) -> Unit>(isExistingChat, currentChat) {
            {
                // An existing chat changes its model through its session inside this change scope;
                // any other chat is replaced by a NewChatState that sets only the chosen model.
                if (currentChat is ExistingChatState) {
                    currentChat.session.changeLlm(this, it)
                } else {
                    ChatTransientStateEntity.setNewChatState(NewChatState(llm = it))
                }
            }
        })
        ChatLLMSelector(selectorEnabled, availableProfiles, currentChat.llm, modifier, onSelectedChange = onLlmChange)
    }
}

@Composable
fun ChatLLMSelector(
    enabled: Boolean,
    pointers: List<LLMPointer>,
    selected: LLMPointer,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 360.dp,
    onSelectedChange: (LLMPointer) -> Unit,
) {
    // The expansion flag is shared by the popup and the anchor, so the anchor can show whether the
    // popup is open.
    val itemAnchorExpanded = remember { mutableStateOf(false) }

    val items = selectItems {
        // Sorting by provider name and then by model name comes before groupBy, and groupBy keeps
        // first-seen order, so sections are alphabetical by provider and models are alphabetical
        // within each section.
        pointers
            .sortedWith(Comparator.comparing<LLMPointer, String> { it.provider.display }.thenBy { it.display })
            .groupBy { it.provider }
            .forEach { (provider, providerPointers) ->
                section(null) {
                    item(SelectSectionTitle(title = provider.display, content = { LLMProviderSection(provider) }))
                    items(providerPointers.map { pointer -> SelectItem(pointer, content = { LLMItemContent(pointer) }) })
                }
            }
    }

    SelectorWithPopup(
        items = items,
        modifier = modifier.then(Modifier.padding(DefaultClickablePadding)),
        enabled = enabled,
        isExpanded = itemAnchorExpanded,
        indication = rememberDefaultIndication(),
        maxHeight = maxHeight,
        onSelectedChange = onSelectedChange
    ) {
        // The anchor shows the selected pointer as given, even when it is not in pointers.
        SelectAnchor(
            isExpanded = itemAnchorExpanded.value,
            contentPadding = DefaultClickablePadding,
            content = { LLMItemContent(selected) }
        )
    }
}

@Composable
private fun LLMProviderSection(provider: LLMProvider, modifier: Modifier = Modifier) {
    HorizontalZebra(
        horizontalInterval = LLMItemContentInterval,
        modifier = modifier,
    ) {
        Text(provider.display, Modifier.alignByBaseline())
    }
}


@Composable
private fun LLMItemContent(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
    HorizontalZebra(
        horizontalInterval = LLMItemContentInterval,
        modifier = modifier,
    ) {
        // When the provider has no icon, the row shows only the model name.
        llmPointer.provider.getIcon()?.let { alignedByBaseline { itemIconContent(it) } }
        Text(llmPointer.display, Modifier.alignByBaseline())
    }
}
