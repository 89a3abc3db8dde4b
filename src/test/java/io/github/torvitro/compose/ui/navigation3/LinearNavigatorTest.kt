/*
 * Checks LinearNavigator, which keeps a single NavBackStack. The tests call navigate, navigateBack
 * and navigateBackUntil directly and compare their Boolean results and the resulting backStack.
 * The remembered variant runs inside TestComposition, so the tests can watch toEntries across
 * recompositions. The keys are the shared data objects, whose names are also the expected content
 * keys and format output.
 */
package io.github.torvitro.compose.ui.navigation3

import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinearNavigatorTest {

    /**
     * The first key passed becomes the root at the bottom of the stack.
     */
    private fun navigator(vararg keys: NavKey) = LinearNavigator(NavBackStack(*keys))

    @Test
    fun navigateIgnoresTheTopKeyAndBackKeepsTheRoot() {
        val navigator = navigator(Home)
        navigator.navigate(A)
        // The second call targets the key already on top, so the stack stays [Home, A]. A key
        // lower in the stack, like Home next, is pushed again rather than moved.
        navigator.navigate(A)
        assertEquals(listOf(Home, A), navigator.backStack)
        navigator.navigate(Home)
        assertEquals(listOf(Home, A, Home), navigator.backStack)
        // From [Home, A, Home], two pops succeed and the third returns false, leaving the root
        // Home in place.
        assertEquals(listOf(true, true, false), List(3) { navigator.navigateBack() })
        assertEquals(listOf(Home), navigator.backStack)
        assertEquals(Home, navigator.currentKey)
    }

    @Test
    fun navigateBackUntilKeepsTheLastMatchAboveTheRoot() {
        val navigator = navigator(Home, A, B, C)
        assertTrue(navigator.navigateBackUntil(A))
        assertEquals(listOf(Home, A), navigator.backStack)
        // Home is the root, so asking for it returns false. X is absent and also returns false,
        // and neither call changes the stack.
        assertFalse(navigator.navigateBackUntil(Home))
        assertFalse(navigator.navigateBackUntil(X))
        assertEquals(listOf(Home, A), navigator.backStack)

        val repeated = navigator(Home, A, B, A, C)
        // With A present twice, only the entries above the topmost A are removed, leaving [Home,
        // A, B, A].
        assertTrue(repeated.navigateBackUntil { it == A })
        assertEquals(listOf(Home, A, B, A), repeated.backStack)
    }

    @Test
    fun rememberedNavigatorGivesDecoratedEntries() {
        lateinit var navigator: LinearNavigator<NavKey>
        lateinit var entries: List<NavEntry<NavKey>>
        val composition = TestComposition {
            navigator = rememberLinearNavigator(Home) { remember { NavBackStack(it) } }
            entries = navigator.toEntries { NavEntry(it) {} }
        }
        assertEquals(listOf("Home"), entries.map { it.contentKey })
        navigator.navigate(A)
        navigator.navigate(B)
        composition.advance()
        assertEquals(listOf("Home", "A", "B"), entries.map { it.contentKey })
        // While entries have only been added, the owner's ViewModelStore stays empty.
        assertTrue(composition.owner.viewModelStore.keys().isEmpty())
        navigator.navigateBack()
        composition.advance()
        assertEquals(listOf("Home", "A"), entries.map { it.contentKey })
        // After B is popped, the store is expected to hold keys.
        assertFalse(composition.owner.viewModelStore.keys().isEmpty())
    }

    @Test
    fun formatAsStringListsTheKeys() {
        assertEquals("NavBackStack(Home, A)", NavBackStack(Home, A).formatAsString())
    }
}
