package com.jetbrains.toolbox.ui.views.wide
