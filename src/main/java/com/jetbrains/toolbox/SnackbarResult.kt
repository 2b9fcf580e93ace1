package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/** How the user closed a snackbar: with its primary or secondary button, or without either. */
@Serializable
enum class SnackbarResult {
  PrimaryAction,
  SecondaryAction,
  NoAction,
}
