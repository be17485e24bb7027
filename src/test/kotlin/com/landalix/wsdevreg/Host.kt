package com.landalix.wsdevreg

import android.os.Looper
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.WSDatabase
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The host's part in the tests: a fresh process for each test, and a main looper that runs while
 * the app's background work finishes.
 */
object Host {
    /** A new process: the database is built again on its next createDb, nothing may register. */
    fun freshProcess() {
        val initializing = DatabaseCreator::class.java.getDeclaredField("initializing")
        initializing.isAccessible = true
        (initializing.get(null) as AtomicBoolean).set(true)
        GlobalRegisterState().canRegister = false
    }

    /** Creates the database as SplashActivity does, and waits until it is there. */
    fun createDatabase() {
        DatabaseCreator.createDb(RuntimeEnvironment.getApplication())
        settle { DatabaseCreator.databaseCreated.value == true }
    }

    /** Room refuses the main thread, which the tests run on. */
    fun <T> db(query: (WSDatabase) -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { query(DatabaseCreator.wsDatabase) } }.join()
        return result!!.getOrThrow()
    }

    /**
     * Runs the main looper, letting [step] of clock pass each time, until [done] gives a value
     * (at most ten seconds of real time).
     */
    fun <T> settle(step: Duration = Duration.ZERO, done: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            done()?.takeIf { it != false }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(5)
        }
    }
}
