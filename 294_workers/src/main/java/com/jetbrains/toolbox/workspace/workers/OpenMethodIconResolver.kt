/*
 * Resolves an open method's light and dark icon ids through the icon service and pairs the
 * resulting image with the method id.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image

private class OpenMethodIconResolver(
    private val method: OpenMethod,
    private val iconService: IconService
    ) {
    suspend operator fun invoke(): Pair<String, Image.IdImage?> {
        val id = method.id
        val lightImageId = iconService.resolve(method.icon?.light)
        val darkImageId = iconService.resolve(method.icon?.dark)
        // as? yields null when image returns anything other than an Image.IdImage; missing
        // variants are passed through unchanged.
        return id to (image(light = lightImageId, dark = darkImageId) as? Image.IdImage)
    }
}
