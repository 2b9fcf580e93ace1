/*
 * Top-level entry points that create a default ActionPresentation from name and icon, run the DSL
 * block on a builder and return the finished Action.
 */
@file:JvmName("ActionBuilderKt")

package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.ImageId

/**
 * Throws through build if block calls neither callback nor dynamic.
 */
fun buildAction(
    id: ActionId,
    name: LocalizableString,
    icon: ImageId? = null,
    block: ActionBuilder.() -> Unit
): Action = ActionBuilder(id, ActionPresentation(name = name, icon = icon)).apply(block).build()

/** An [ActionImage.Id] icon becomes the presentation's icon; the presentation holds no image keys. */
fun buildAction(
    id: ActionId,
    name: LocalizableString,
    icon: ActionImage?,
    block: ActionBuilder.() -> Unit
): Action = buildAction(id, name, (icon as? ActionImage.Id)?.imageId, block)
