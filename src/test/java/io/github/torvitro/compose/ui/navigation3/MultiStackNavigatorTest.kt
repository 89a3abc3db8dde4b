/*
 * Checks MultiStackNavigator, which keeps a top-level stack of section keys plus one substack per
 * section. Keys that are not top-level go into the substack of the current section. The
 * navigateAround helper builds a known state, which the first two tests inspect, navigate from and
 * back out of. The remembered test uses TestComposition to watch toEntries flatten the substacks
 * in top-level order. Errors for an unknown section and an empty key set are checked by their
 * messages.
 */
package io.github.torvitro.compose.ui.navigation3

import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiStackNavigatorTest {

    /**
     * Home, A and B each get a substack seeded with their own key, while X, Y and C get none.
     */
    private fun navigator(vararg topLevel: NavKey) = MultiStackNavigator(
        startKey = Home,
        topLevelStack = NavBackStack(*topLevel),
        substacks = listOf(Home, A, B).associateWith { NavBackStack<NavKey>(it) }
    )

    /** X at Home, then Y, X, Y in A, A again to reset it, B, A. */
    private fun MultiStackNavigator<NavKey>.navigateAround() {
        navigate(X)
        navigate(A)
        // Y is pushed, then X, then Y again moves to the top, so A's substack reads [A, X, Y].
        listOf(Y, X, Y).forEach(::navigate)
        assertEquals(listOf(A, X, Y), substacks.getValue(A))
        // Navigating to the section already on top resets its substack to its root.
        navigate(A)
        assertEquals(listOf(A), substacks.getValue(A))
        navigate(B)
        // A is already in the top-level stack, so it moves above B, giving [Home, B, A].
        navigate(A)
    }

    @Test
    fun navigateMovesKeysInTheirStacks() {
        val navigator = navigator(Home)
        navigator.navigateAround()
        assertEquals(listOf(Home, X), navigator.substacks.getValue(Home))
        assertEquals(listOf(Home, B, A), navigator.topLevelStack)
        // Navigating to the start key leaves only Home in the top-level stack.
        navigator.navigate(Home)
        assertEquals(listOf(Home), navigator.topLevelStack)
    }

    @Test
    fun navigateBackPopsTopLevelsThenSubstacksUntilStart() {
        val navigator = navigator(Home)
        navigator.navigateAround()
        val steps = List(4) { navigator.navigateBack() to navigator.currentKey }
        // The state starts with top level [Home, B, A] and Home's substack [Home, X]. A and B pop
        // off the top level, then X pops from Home's substack, and the fourth call returns false
        // at Home.
        assertEquals(listOf(true to B, true to X, true to Home, false to Home), steps)

        // C is on top of the top-level stack but has no substack, so currentSubstack throws.
        val error = assertThrows(IllegalStateException::class.java) { navigator(Home, C).currentSubstack }
        assertEquals("Substack for C does not exist", error.message)
    }

    @Test
    fun rememberedNavigatorGivesEntriesInTopLevelOrder() {
        lateinit var navigator: MultiStackNavigator<NavKey>
        lateinit var entries: List<NavEntry<NavKey>>
        val composition = TestComposition {
            navigator = rememberMultiNavigator(Home, setOf(Home, A, B)) { remember { NavBackStack(it) } }
            entries = navigator.toEntries { NavEntry(it) {} }
        }
        assertEquals(listOf("Home"), entries.map { it.contentKey })
        listOf(X, A, Y).forEach(navigator::navigate)
        composition.advance()
        // X sits in Home's substack and Y in A's, and the entries list Home's substack before A's.
        assertEquals(listOf("Home", "X", "A", "Y"), entries.map { it.contentKey })
        repeat(2) { navigator.navigateBack() }
        composition.advance()
        // After two pops, only Home's substack entries remain.
        assertEquals(listOf("Home", "X"), entries.map { it.contentKey })

        val error = assertThrows(IllegalArgumentException::class.java) {
            TestComposition { rememberMultiNavigator(Home, emptySet()) { NavBackStack(it) } }
        }
        assertEquals("Must provide at least 1 top level key", error.message)
    }
}
