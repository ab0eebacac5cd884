package com.renbera.sdotz

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: launches the app under Robolectric, prints the window title, then plays the Dart side with each
// call of -Dcalls ("method" or "method url", separated by ';') and prints its reply.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = launchApp()
        println("Window title: ${activity.title}")
        System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val url = if (' ' in line) line.substringAfter(' ') else null
            println("$line -> ${activity.call(line.substringBefore(' '), url, 5000)}")
        }
    }
}
