/*
 * Display data for one launch method: a name and an optional icon.
 */
package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.platform.image.internal.Image

data class CourseLaunchMethodPresentation(val name: String, val icon: Image?)
