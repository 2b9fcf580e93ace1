package com.jetbrains.toolbox.tools
