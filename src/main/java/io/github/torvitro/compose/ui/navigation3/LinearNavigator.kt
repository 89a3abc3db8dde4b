package io.github.torvitro.compose.ui.navigation3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberDecoratedNavEntries

/**
 * [Navigator] implementation for a single linear stack of [NavEntry]s
 */
public class LinearNavigator<T : NavKey>(public val backStack: NavBackStack<T>) : Navigator<T> {

    /**
     * last() throws on an empty stack, so the back stack must always hold at least one key while
     * this is read.
     */
    override val currentKey: T by derivedStateOf { backStack.last() }

    override fun navigate(key: T) {
        // Re-navigating to the key already on top is ignored, but a matching key lower in the
        // stack is still pushed again.
        if (currentKey != key) backStack.add(key)
    }

    /**
     * Removes the topmost item of the backstack, or does nothing if the backstack size is 1
     *
     * @return true if an item was removed from the backstack
     */
    override fun navigateBack(): Boolean = when {
        // The root entry is never removed, so currentKey always has an entry to read.
        backStack.size <= 1 -> false
        else -> {
            backStack.removeLastOrNull()
            true
        }
    }

    /**
     * Removes all items on the backstack above the last entry that the [predicate] matches, or does nothing
     * if [predicate] does not match any of the items on the backstack other than the first
     *
     * @param predicate the predicate to test on each item of the backstack
     * @return true if a matching entry other than the first was found
     */
    public fun navigateBackUntil(predicate: (T) -> Boolean): Boolean {
        if (backStack.size <= 1) return false
        val index = backStack.indexOfLast(predicate)
        // -1 (no match) and 0 (only the root matched) both leave the stack untouched.
        if (index <= 0) return false
        // Clearing the subList view removes from the stack itself, e.g. [A, B, C, D] with a match
        // at B (index 1) leaves [A, B].
        backStack.subList(fromIndex = index + 1, toIndex = backStack.size).clear()
        return true
    }

    /**
     * Removes all items on the backstack above the last entry matching [key], or does nothing if [key] is not
     * found other than as the first entry
     *
     * @param key the key of the destination to navigate back to
     * @return true if a matching entry other than the first was found
     */
    public fun navigateBackUntil(key: T): Boolean = navigateBackUntil { it == key }

    @Composable
    override fun toEntries(
        decorators: List<NavEntryDecorator<T>>,
        entryProvider: (key: T) -> NavEntry<T>
    ): SnapshotStateList<NavEntry<T>> = rememberDecoratedNavEntries(
        backStack = backStack,
        entryDecorators = decorators,
        entryProvider = entryProvider
    ).toMutableStateList()
}

/**
 * Remember implementation of [LinearNavigator]
 *
 * @param startKey the key to place on the backstack at start
 * @param navBackStackProvider a composable function that provides an implementation of [NavBackStack]
 * @see NavDisplay
 */
@Composable
public fun <T : NavKey> rememberLinearNavigator(
    startKey: T,
    navBackStackProvider: @Composable (T) -> NavBackStack<T>
): LinearNavigator<T> {
    val backStack = navBackStackProvider(startKey)
    // Only the stack from the composition where startKey last changed is kept; later stacks from
    // the provider are ignored.
    return remember(startKey) { LinearNavigator(backStack) }
}
