package com.jetbrains.toolbox.desktop
