/*
 * Posts ActionRunnable kind 0 to the main looper 300 ms after creation; the tests show it opens
 * MainActivity with this intent's extras and finishes the splash.
 */
package com.renbera.sdotz

import app.platform.ActionRunnable

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(this, 0), 300L)
    }
}
