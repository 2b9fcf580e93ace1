/*
 * Project icon variant that carries the image data itself.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.image.ImageData

data class ProjectImageIconData(val image: ImageData) : ProjectIconData
