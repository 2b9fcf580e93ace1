package com.jetbrains.toolbox.feature.academy.ui.data

/** The subjects the welcome screen offers as catalog filters; [value] is a course tag. */
internal enum class SubjectTag(override val value: String) : Tag {
  ALGORITHMS("Algorithms"),
  WEB_DEVELOPMENT("Web development"),
  DATA_SCIENCE("Data science"),
  GAME_DEVELOPMENT("Game development"),
}
