package com.jetbrains.toolbox.serialization

// Companion holder of ItemGroup; it declares no members.
public object ItemGroupCompanion
