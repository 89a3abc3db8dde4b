package io.github.torvitro.compose.ui.navigation3

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/**
 * Formats this stack in a pretty way
 */
public fun <T : NavKey> NavBackStack<T>.formatAsString(): String =
    joinToString(prefix = "NavBackStack(", postfix = ")")
