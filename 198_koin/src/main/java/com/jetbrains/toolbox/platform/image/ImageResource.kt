package com.jetbrains.toolbox.platform.image

/**
 * An image that the application carries itself (a bundled resource or image data), as opposed to
 * one the image cache holds by id.
 */
interface ImageResource
