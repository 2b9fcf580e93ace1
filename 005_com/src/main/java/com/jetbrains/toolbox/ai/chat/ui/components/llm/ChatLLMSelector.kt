/*
 * Renders the chat's model picker. The first overload reads the current chat and the gateway
 * state, picks which models to offer, and wraps the stateless overload in a tooltip. The stateless
 * overload sorts the models and groups them into one section per provider. It then hands them to a
 * popup selector whose anchor shows the current choice. A selection is written back through
 * changeDatabase, either to the running session or as a fresh new-chat state, and the row
 * composables share the spacing and icon-size values defined at the end.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.llm

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.ai.chat.ui.collectCurrentChat
import com.jetbrains.toolbox.ai.chat.ui.icon
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.SelectorWithPopup
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTooltipPlacement as defaultTooltipPlacement
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.selectItems

@Composable
fun ChatLLMSelector(modifier: Modifier = Modifier, tooltipPlacement: TooltipPlacement = defaultTooltipPlacement) {

    val currentChat = collectCurrentChat()
    // With no transient state entity, the gateway counts as Loading, which leaves availableState
    // null and the selector disabled.
    val gatewayState = ChatTransientStateEntity.singleOrNull()?.gatewayState ?: AIGatewayVisibleState.Loading
    val availableState = gatewayState as? AIGatewayVisibleState.Available
    // While the gateway isn't Available, the list holds exactly the chat's current model, so the
    // anchor can still show it even though nothing else can be picked.
    val availableLLMs = availableState?.profiles ?: listOf(currentChat.llm)

    val isAvailable = availableState != null
    val i18n = LocalI18n.current
    val isExistingChat = currentChat is ExistingChatState
    // The warning tooltip is only shown when switching is possible for an already started chat
    TooltipArea(
        i18n.tr("Changing models for existing chats can lead to worse experience").takeIf { isAvailable && isExistingChat },
        placement = tooltipPlacement
    ) {
        // The lambda runs with changeDatabase's receiver, which it passes on as this.
        // isExistingChat was computed at composition, so the cast below holds only because it
        // checks the same currentChat value.
        ChatLLMSelector(isAvailable, availableLLMs, currentChat.llm, modifier, onSelectedChange = changeDatabase { llm ->
            if (isExistingChat) {
                (currentChat as ExistingChatState).session.changeLlm(this, llm)
            } else {
                // For a chat that hasn't started, the whole new-chat state is replaced by one
                // holding just the chosen model.
                ChatTransientStateEntity.setNewChatState(this, NewChatState(llm))
            }
        })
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
    // Remembered so the popup's open or closed state survives recomposition. The same state object
    // is passed to SelectorWithPopup, and its value is read by SelectAnchor.
    val expanded = remember { mutableStateOf(false) }

    // One section per provider, each headed by the provider title
    val providers = selectItems {
        // groupBy keeps first-appearance order, so sorting first fixes both section and row order.
        // For example, pointers from providers "B" and "A" yield section A before B, with models
        // alphabetized inside each section.
        pointers.sortedWith(Comparator.comparing<LLMPointer, String> { it.provider.display }.thenBy { it.display })
            .groupBy { it.provider }.forEach { (provider, llms) ->
                section(null) {
                    // The title is added before the models, so each section starts with its
                    // provider header.
                    item(
                        SelectSectionTitle(
                            title = provider.display,
                            content = {
                                LLMProviderSection(provider)
                            },
                        )
                    )
                    items(
                        llms.map { pointer ->
                            SelectItem(
                                pointer,
                                hint = null,
                                content = {
                                    LLMItemContent(pointer)
                                },
                            )
                        }
                    )
                }
            }
    }


    // The clickable padding is appended after the caller's modifier rather than replacing it.
    SelectorWithPopup(
        providers, modifier
            .then(Modifier.padding(DefaultClickablePadding)),
        enabled = enabled,
        expanded = expanded,
        indication = rememberDefaultIndication(),
        maxHeight = maxHeight,
        onSelectedChange = onSelectedChange,
    ) {
        SelectAnchor(
            expanded.value,
            contentPadding = DefaultClickablePadding,
        ) {
            ChatLLMSelectorAnchorContent(selected)
        }
    }
}


@Composable
internal fun LLMProviderSection(provider: LLMProvider, modifier: Modifier = Modifier) {
    HorizontalZebra(
        LLMItemContentInterval,
        modifier,
    ) {
        Text(provider.display, modifier = Modifier.alignByBaseline())
    }
}


@Composable
internal fun LLMItemContent(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
    HorizontalZebra(
        LLMItemContentInterval,
        modifier,
    ) {
        // A provider with no icon gets a text-only row with no reserved icon space.
        llmPointer.provider.icon?.let {
            alignedByBaseline {
                IconContent(
                    it,
                    LLMItemContentIconSize,
                    LLMItemContentIconSize,
                )
            }
        }
        Text(llmPointer.display, modifier = Modifier.alignByBaseline())
    }
}

/**
 * Gap between neighbouring elements in provider and model rows.
 */
private val LLMItemContentInterval = 1.unit
/**
 * Passed as both width and height, so provider icons render square.
 */
val LLMItemContentIconSize = 2.unit
