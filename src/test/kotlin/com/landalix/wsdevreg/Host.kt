package com.landalix.wsdevreg

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.WSDatabase
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BackendServer
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The host's part in the tests: a fresh process for each test, and a main looper that runs while
 * the app's background work finishes.
 */
object Host {
    /**
     * A new process: the database is built again on its next createDb, nothing may register, and
     * no screen or service of an earlier test hears this one's database or broadcasts.
     */
    fun freshProcess() {
        val observers = LiveData::class.java.getDeclaredField("mObservers")
        observers.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (observers.get(DatabaseCreator.databaseCreated) as Iterable<Map.Entry<Observer<Boolean>, *>>)
                .map { it.key }.forEach { DatabaseCreator.databaseCreated.removeObserver(it) }
        val broadcasts = LocalBroadcastManager::class.java.getDeclaredField("mInstance")
        broadcasts.isAccessible = true
        broadcasts.set(null, null)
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

    /** The backend stand-in, seeded as shipped, at the address the app's setting names. */
    fun backend(): BackendServer {
        val settings = Properties()
        javaClass.getResourceAsStream("/com/landalix/wsdevreg/backendcomm/backend.properties").use { settings.load(it) }
        return BackendServer(URL(settings.getProperty("url")).port, File("stubs/backend-seed.json").readText())
    }

    /**
     * The screen that [activity] started for a result covers it, then finishes with [code] and
     * [data]; returns that screen's intent.
     */
    fun <A : Activity> returnFrom(activity: ActivityController<A>, code: Int, data: Intent?): Intent {
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).nextStartedActivity
        activity.pause().stop()
        activity.restart()
        shadowOf(activity.get()).receiveResult(started.intent, code, data)
        activity.resume()
        return started.intent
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
