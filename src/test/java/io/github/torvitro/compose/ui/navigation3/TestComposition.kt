/*
 * Provides the navigation keys shared by both test classes and a harness that runs composable
 * content without a UI. A Recomposer driven by a manual frame clock composes the content once at
 * construction. Each advance call pushes pending snapshot writes and sends one frame, so changes
 * made by the tests are recomposed before the next assertion.
 */
package io.github.torvitro.compose.ui.navigation3

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Data objects print as their bare names, which is what the expected strings compare against.
 */
data object Home : NavKey
data object A : NavKey
data object B : NavKey
data object C : NavKey
data object X : NavKey
data object Y : NavKey

/** Composes [content] with what an Activity gives an app; [advance] recomposes after changes. */
class TestComposition(content: @Composable () -> Unit) {
    val owner = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }
    private val clock = BroadcastFrameClock()
    /**
     * Unconfined dispatching lets recomposition run on the calling thread when a frame arrives.
     */
    private val recomposer = Recomposer(Dispatchers.Unconfined + clock)

    init {
        CoroutineScope(Dispatchers.Unconfined + clock).launch { recomposer.runRecomposeAndApplyChanges() }
        Composition(NoOpApplier(), recomposer).setContent {
            // Content reads owner as its ViewModelStoreOwner, which the linear test inspects, and
            // gets null for LocalActivity.
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner, LocalActivity provides null, content = content)
        }
    }

    fun advance() {
        // Without these notifications, state writes made by the test outside composition would not
        // reach the recomposer, and the frame would find nothing to recompose.
        Snapshot.sendApplyNotifications()
        clock.sendFrame(0L)
    }
}

/**
 * The content only remembers values and emits no nodes, so a Unit tree whose operations do nothing
 * is enough.
 */
private class NoOpApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
}
