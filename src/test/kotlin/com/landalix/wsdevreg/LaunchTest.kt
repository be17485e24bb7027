package com.landalix.wsdevreg

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = Host.freshProcess()

    private fun launch(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = Host.settle(Duration.ofMillis(100)) { shadowOf(splash.get()).nextStartedActivity }
        assertTrue(splash.get().isFinishing)
        splash.pause().stop().destroy()
        return next.component!!.className
    }

    @Test
    fun firstLaunchShowsTheTermsAndAcceptingThemIsRemembered() {
        assertEquals(PolicyActivity::class.java.name, launch())
        assertEquals(0, Host.db { it.slaveDao().getAllEntities() }.size)

        val policy = Robolectric.buildActivity(PolicyActivity::class.java).setup().get()
        assertTrue(policy.findViewById<TextView>(R.id.txtTerms).text.contains("terms and conditions"))
        policy.findViewById<Button>(R.id.btnAccept).performClick()
        assertEquals(StartActivity::class.java.name, shadowOf(policy).nextStartedActivity.component!!.className)

        Host.freshProcess()
        assertEquals(StartActivity::class.java.name, launch())
    }
}
