/*
 * Draws the parts of a form page: icon, heading, description, fields and action bar. All of it
 * comes from the state held by a UiPageWrapper. Each composable reads the wrapper's form or
 * collects its state flows, so the page redraws when fields, actions, the default action or busy
 * flags change. The fields section builds a submit function that checks the fields and then runs
 * an action through gatewayUiFormRunAction with the close-page callback. The actions section works
 * out from the busy and cancellable flags whether buttons are enabled and whether a cancel handler
 * is offered.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.BaseUiField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.ValidatableField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.UiPageWrapper

import org.tinylog.kotlin.Logger

/**
 * fakeBusyExtension keeps the action buttons disabled even when the form reports no busy state,
 * and additionalCancelAction, when set, runs before the form's own cancel.
 */
private class GatewayUiFormScopeImpl(
    private val uiPageWrapper: UiPageWrapper,
    private val onClosePageRequest: () -> Unit,
    private val fakeBusyExtension: Boolean,
    private val additionalCancelAction: (() -> Unit)?
) : GatewayUiFormScope {

    @Composable
    override fun icon(modifier: Modifier) {
        val svg = uiPageWrapper.form.svgIcon
        if (svg != null) {
            // An icon with empty bytes draws nothing, but iconEffect below still runs for it.
            if (svg.bytes.isNotEmpty()) {
                GatewayUiFormIcon(
                    ImageData(
                        bytes = svg.bytes,
                        type = ImageType.SVG,
                        isMaskImage = svg.type == SvgIcon.IconType.Masked
                    ),
                    modifier
                )
            }
            // Keyed on Unit, so iconEffect runs once when this enters composition and does not run
            // again if svgIcon changes while it stays composed.
            LaunchedEffect(Unit) {
                uiPageWrapper.iconEffect(svg)
            }
        }
    }

    @Composable
    override fun heading(modifier: Modifier) {
        // Text inside the header picks up the h2 style as its default.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h2) {
            guiPageHeader(uiPageWrapper, modifier)
        }
    }

    @Composable
    override fun description(modifier: Modifier) {
        val description = uiPageWrapper.form.description
        if (description != null) {
            val i18n = LocalI18n.current
            GatewayUiFormDescription(description.localize(i18n), modifier)
        }
    }

    @Composable
    override fun fields(modifier: Modifier) {
        val fields by uiPageWrapper.fields.collectAsState()
        val validatedFields = fields.filterIsInstance<ValidatableField>()
        val actions by uiPageWrapper.actions.collectAsState()
        val defaultAction by uiPageWrapper.defaultAction.collectAsState()

        val i18n = LocalI18n.current

        // With no default action the first action is used, and with no actions at all submitFunc
        // is null.
        val defaultAction2 = defaultAction ?: actions.firstOrNull()

        // Validates all fields, marks the invalid ones and runs the default action only when every field is valid
        val submitFunc = defaultAction2?.let { action ->
            remember(validatedFields, i18n, onClosePageRequest, action) {
                {
                    var isFormError = false
                    validatedFields.forEach {
                        when (it) {
                            is BaseUiField -> {
                                // A null result leaves the field's modifiers untouched and does
                                // not count as an error.
                                val result = it.validate() ?: return@forEach
                                // Old Error modifiers are removed first, so a field that is now
                                // valid loses its earlier error and an invalid one ends up with
                                // exactly one.
                                val modifiers = it.modifiers.value.filterNot { it is FieldModifier.Error }
                                    .toMutableList()
                                if (!result.valid) {
                                    isFormError = true
                                    // An invalid result with no message still gets an Error
                                    // modifier, with empty text.
                                    val message = result.errorMessage?.localize(i18n) ?: ""
                                    modifiers += FieldModifier.Error(message)
                                }
                                it.modifiers.value = modifiers
                            }

                            else -> {
                                // Validatable fields that are not BaseUiField are only logged and
                                // never block submission.
                                Logger.error("Unknown form field: $it")
                            }
                        }
                    }
                    if (!isFormError) {
                        gatewayUiFormRunAction(onClosePageRequest, action)
                    }
                }
            }
        }

        // Nested field composables can read the same submit function through this composition
        // local.
        CompositionLocalProvider(LocalSubmitFunction provides submitFunc) {
            fields(modifier, submitFunc, fields)
        }
    }

    @Composable
    override fun actions(modifier: Modifier) {
        val isBusy by uiPageWrapper.form.isBusy().collectAsState()
        val isBusyCreatingEnvironment by uiPageWrapper.form.isBusyCreatingNewEnvironment().collectAsState()
        val isCancellable by uiPageWrapper.form.isCancellable().collectAsState()

        // Either busy flag counts as busy for both enabling and cancelling.
        val isAnyBusy = isBusy || isBusyCreatingEnvironment

        val actions by uiPageWrapper.actions.collectAsState()
        if (actions.isNotEmpty()) {
            // For example, a form that is not busy but has fakeBusyExtension set still gets
            // enabled = false.
            val enabled = !isAnyBusy && !fakeBusyExtension

            // Cancel is offered only while busy and cancellable, and remember keeps the same
            // lambda across recompositions until its keys change.
            val cancelAction = if (isCancellable && isAnyBusy) {
                remember(additionalCancelAction, uiPageWrapper) {
                    {
                        additionalCancelAction?.invoke()
                        uiPageWrapper.form.cancel()
                    }
                }
            } else {
                null
            }

            // For example, cancellable, not busy and fakeBusyExtension set gives an empty bar,
            // disabled buttons and no cancel handler.
            val drawEmptyBar = isCancellable && !isAnyBusy && fakeBusyExtension
            // Buttons run their action directly without the field checks that submitFunc performs.
            val actionHandler = remember(onClosePageRequest) {
                { action: ActionModel -> gatewayUiFormRunAction(onClosePageRequest, action) }
            }
            GatewayUiFormActions(actions, enabled, modifier, actionHandler, drawEmptyBar, cancelAction)
        }
    }
}
