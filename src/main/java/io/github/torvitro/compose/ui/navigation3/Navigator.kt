/*
 * Defines a navigation contract over NavKey types, where callers read the current key, navigate to
 * keys or back, and in composition map keys into NavEntry objects, by default wrapped with
 * saveable-state and ViewModel-store decorators.
 */
package io.github.torvitro.compose.ui.navigation3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

interface Navigator<T : NavKey> {

  val currentKey: T

  /**
   * The default argument calls a composable, so it is only valid because toEntries itself is
   * composable.
   */
  @Composable
  fun toEntries(
    decorators: List<NavEntryDecorator<T>> = defaultDecorators(),
    entryProvider: (T) -> NavEntry<T>,
  ): SnapshotStateList<NavEntry<T>>

  fun navigate(key: T)

  fun navigateBack(): Boolean
}

/**
 * Both decorators are remember calls, so this list must be built during composition.
 */
@Composable
fun <T : Any> defaultDecorators(): List<NavEntryDecorator<T>> = listOf(
  rememberSaveableStateHolderNavEntryDecorator(),
  rememberViewModelStoreNavEntryDecorator(),
)
