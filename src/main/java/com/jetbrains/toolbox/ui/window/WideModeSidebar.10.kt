package com.jetbrains.toolbox.ui.window
