package com.jetbrains.toolbox.feature.academy.ui.data

/** The languages the welcome screen offers as catalog filters; [key] is the course's language key. */
internal enum class LanguageTag(override val value: String, val key: String) : Tag {
  KOTLIN("Kotlin", "kotlin"),
  JAVA("Java", "java"),
  PYTHON("Python", "python"),
  JAVASCRIPT("JavaScript", "javascript"),
  GO("Go", "go"),
  CPP("C++", "cpp"),
}
