/*
 * Converts a deprecated SvgIcon into the platform's image types: its raw bytes become SVG
 * ImageData, which ImageDataResource then wraps as an ImageResource.
 */
package com.jetbrains.toolbox.platform.compatibility

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource

@Deprecated("Deprecated together with `SvgIcon`")
fun SvgIcon.toImageData(): ImageData {
    // Only the Masked icon type sets withMask; every other type yields an unmasked image.
    return ImageData(
        bytes = this.bytes,
        type = ImageType.SVG,
        withMask = this.type == SvgIcon.IconType.Masked,
    )
}

@Deprecated("Deprecated together with `SvgIcon`")
fun SvgIcon.toImageDataResource(): ImageResource {
    return ImageDataResource(this.toImageData())
}
