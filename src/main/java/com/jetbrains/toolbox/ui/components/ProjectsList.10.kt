package com.jetbrains.toolbox.ui.components
