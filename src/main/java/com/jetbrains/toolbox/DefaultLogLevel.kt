package com.jetbrains.toolbox

/** The level the application logs at when neither the settings nor the command line choose one. */
val defaultLogLevel: String = "info"
