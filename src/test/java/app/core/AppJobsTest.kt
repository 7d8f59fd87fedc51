/*
 * Checks three app-core rules: lifecycle states map by ordinal to switch indices 1 through 5, the
 * shared instance is made once around the application context, and pack puts the key in the high
 * 32 bits and the value in the low 32.
 */
package app.core

import app.lifecycle.LifecycleState
import app.lifecycle.LifecycleStateMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @Test
    fun lifecycleStatesMapToOneThroughFive() {
        val states = listOf(LifecycleState.RESUMED, LifecycleState.INACTIVE, LifecycleState.HIDDEN, LifecycleState.PAUSED, LifecycleState.DETACHED)
        assertEquals(listOf(1, 2, 3, 4, 5), states.map { LifecycleStateMap.SWITCH_INDICES[it.ordinal] })
    }

    @Test
    fun sharedInstanceIsMadeOnceFromTheApplicationContext() {
        // Clearing the cache makes this test create the instance itself.
        InstanceProvider.instance.cache = null
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        val shared = InstanceProvider.getInstance(activity)
        assertSame(RuntimeEnvironment.getApplication(), shared.context)
        assertSame(shared, InstanceProvider.getInstance(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun packPutsTheKeyHighAndTheValueLow() {
        // Here -1 enters as unsigned 0xFFFFFFFF, while for pack(-1, 1) the shifted -1 gives
        // -0x100000000, and adding 1 gives -0xFFFFFFFF.
        assertEquals(0x1FFFFFFFFL, ContextHolder.pack(1, -1))
        assertEquals(-0xFFFFFFFFL, ContextHolder.pack(-1, 1))
    }
}
