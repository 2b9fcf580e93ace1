package com.jetbrains.toolbox.feature.academy.ui

/** The course's page on the academy site, by its id. */
fun String.coursePageUrl() = "https://academy.jetbrains.com/course/$this"
