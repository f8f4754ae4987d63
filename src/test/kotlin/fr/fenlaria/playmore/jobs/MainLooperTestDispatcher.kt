@file:Suppress("INVISIBLE_REFERENCE")

package fr.fenlaria.playmore.jobs

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/**
 * The Compose test rule's effect dispatcher, kept on the main looper as the app's own effects are
 * (AndroidUiDispatcher.Main). The rule's default, an unconfined test dispatcher, resumes an effect
 * on the thread where its last suspension ended, a network call's IO thread: the effect then
 * writes state and sends apply notifications while the main thread composes, and a dialog that is
 * composing for the first time misses a change to a state it has not read yet. Here an effect
 * resumed off the main thread is posted to the main looper; on it, it runs at once, and delays
 * follow the test clock. TestDispatcher's constructor and registerEvent are internal to
 * kotlinx-coroutines-test, hence the suppression at the top.
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    /** Runs [block] once on the main thread: from its looper, or from the test clock and the rule's end, which block it. */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val pending = AtomicBoolean(true)
        val once = Runnable { if (pending.getAndSet(false)) block.run() }
        Handler(Looper.getMainLooper()).post(once)
        scheduler.registerEvent(this, 0, once, context) { false }
    }
}
