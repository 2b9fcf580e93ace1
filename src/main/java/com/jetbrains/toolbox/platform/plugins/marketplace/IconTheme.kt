/*
 * Two icon theme variants: the default one and Darcula.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

enum class IconTheme { DEFAULT, DARCULA }
