package ru.evrinor.qchat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here, with Robolectric as the device: the launcher's MAIN/LAUNCHER intent opens
 * MainActivity, and this prints the address its WebView loaded. Run alone: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        println("QChat started, WebView loaded: " + page(activity).lastLoadedUrl)
    }
}
