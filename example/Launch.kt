package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landalix.wsdevreg.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Properties

/**
 * The start command of the README: the app run in its host, Robolectric. It does the host's part
 * and no more: starts the backend stand-in at the app's backend setting, launches SplashActivity,
 * lets the database come up, follows to the screen that it opens and prints what that shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val settings = Properties()
        javaClass.getResourceAsStream("/com/landalix/wsdevreg/backendcomm/backend.properties").use { settings.load(it) }
        val backend = BackendServer(URL(settings.getProperty("url")).port, File("stubs/backend-seed.json").readText())
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
            var next = shadowOf(splash.get()).nextStartedActivity
            while (next == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(5)
                next = shadowOf(splash.get()).nextStartedActivity
            }
            splash.pause().stop().destroy()
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            val shown = Robolectric.buildActivity(screen, next).setup().get()
            println("Screen: ${screen.simpleName}")
            printTexts(shown.window.decorView)
        } finally {
            backend.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
