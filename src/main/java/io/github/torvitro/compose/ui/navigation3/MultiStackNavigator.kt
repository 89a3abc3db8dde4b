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
 * [Navigator] implementation for multiple stacks of [NavEntry]s, each with their own independent back stack. If it is
 * navigating anywhere besides the top-level, [startKey] acts as the "home/origin/start" key.
 *
 * @param startKey The top-level key that acts as the start destination
 * @param topLevelStack The stack of top-level keys, where each key corresponds to an entry in [substacks]
 * @param substacks The backstacks for each top-level key
 */
public class MultiStackNavigator<T : NavKey>(
    public val startKey: T,
    public val topLevelStack: NavBackStack<T>,
    public val substacks: Map<T, NavBackStack<T>>
) : Navigator<T> {

    /**
     * Throws if the top-level stack is empty or if its last key has no substack.
     */
    override val currentKey: T by derivedStateOf { currentSubstack.last() }

    /**
     * The last key of [topLevelStack]
     */
    public val currentTopLevelKey: T by derivedStateOf { topLevelStack.last() }

    /**
     * All top-level keys in [substacks]
     */
    public val topLevelKeys: Set<T>
        get() = substacks.keys

    /**
     * The substack for the current top-level destination (the stack that contains [currentKey]).
     */
    public val currentSubstack: NavBackStack<T>
        get() = checkNotNull(substacks[currentTopLevelKey]) { "Substack for $currentTopLevelKey does not exist" }

    /**
     * The current top-level key is checked first, so re-selecting the active top level resets its
     * substack instead of being treated as a switch.
     */
    override fun navigate(key: T) {
        when {
            // Top level
            key == currentTopLevelKey -> clearCurrentSubstack()
            // Go to new top level
            key in topLevelKeys -> navigateToTopLevelKey(key)
            // Go to any other key
            else -> navigateToKey(key)
        }
    }

    /**
     * Copied once because popping in the branches below changes the derived value.
     */
    override fun navigateBack(): Boolean {
        val currentKey = currentKey
        return when {
            // At start, can't go back, so do nothing
            currentKey == startKey -> false
            // At top level, go back to the previous top level
            currentKey == currentTopLevelKey -> topLevelStack.removeLastOrNull() != null
            // Otherwise go back in current substack
            else -> currentSubstack.removeLastOrNull() != null
        }
    }

    /**
     * Remove then add moves an existing key to the top, so a key appears at most once, e.g. [H, A,
     * B] with A gives [H, B, A].
     */
    private fun navigateToKey(key: T) {
        val currentSubstack = currentSubstack

        // Move key to top
        currentSubstack.remove(key)
        currentSubstack.add(key)
    }

    /**
     * Returning to startKey leaves it as the only top-level entry, so back from there returns
     * false.
     */
    private fun navigateToTopLevelKey(key: T) {
        // At start? Clear the whole stack
        if (key == startKey) topLevelStack.clear()
        // Otherwise remove any existing occurrence of the key
        else topLevelStack.remove(key)

        // Move top-level key to top
        topLevelStack.add(key)
    }

    private fun clearCurrentSubstack() {
        // Clears all subentries in the back stack, navigates to the top-level entry
        val stack = currentSubstack
        // Keeps index 0 and drops the rest, e.g. [H, A, B] becomes [H].
        if (stack.size > 1) stack.subList(fromIndex = 1, toIndex = stack.size).clear()
    }

    @Composable
    override fun toEntries(
        decorators: List<NavEntryDecorator<T>>,
        entryProvider: (key: T) -> NavEntry<T>
    ): SnapshotStateList<NavEntry<T>> {
        // Remember the decorated entries of each substack
        val decoratedEntries = substacks.mapValues {
            // Every substack is decorated, not only the visible ones, so the remembered calls keep
            // the same order across compositions.
            rememberDecoratedNavEntries(it.value, decorators, entryProvider)
        }

        // Entries follow topLevelStack order; keys without a substack contribute nothing.
        return topLevelStack.flatMap { decoratedEntries[it].orEmpty() }.toMutableStateList()
    }
}

/**
 * Remember implementation of [MultiStackNavigator]
 *
 * @param startKey the top-level key to start at
 * @param topLevelKeys all top-level keys, each of which gets its own substack
 * @param navBackStackProvider a function that provides an implementation of [NavBackStack] when given a key
 * @see NavDisplay
 */
@Composable
public fun <T : NavKey> rememberMultiNavigator(
    startKey: T,
    topLevelKeys: Set<T>,
    navBackStackProvider: @Composable (T) -> NavBackStack<T>
): MultiStackNavigator<T> {
    // At least one top-level key is needed
    require(topLevelKeys.isNotEmpty()) { "Must provide at least 1 top level key" }

    val topLevelStack = navBackStackProvider(startKey)
    val substacks = topLevelKeys.associateWith { navBackStackProvider(it) }

    // Stacks from later compositions are ignored until startKey or topLevelKeys change.
    return remember(startKey, topLevelKeys) {
        MultiStackNavigator(
            startKey = startKey,
            topLevelStack = topLevelStack,
            substacks = substacks
        )
    }
}
