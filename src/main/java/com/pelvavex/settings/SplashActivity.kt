/*
 * Shows the splash layout without an action bar, then 1 500 ms later on the main looper opens
 * ActivationActivity and finishes itself, so Back from activation does not return here.
 */
package com.pelvavex.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pelvavex.R

/**
 * Launcher: shows the logo briefly, then the activation screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        supportActionBar?.hide()

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
        }, 1500)
    }
}
