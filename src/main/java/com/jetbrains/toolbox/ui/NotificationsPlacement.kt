package com.jetbrains.toolbox.ui

/**
 * Where floating notifications are laid out relative to the content they accompany.
 */
enum class NotificationsPlacement { OverContent, BelowContent }
