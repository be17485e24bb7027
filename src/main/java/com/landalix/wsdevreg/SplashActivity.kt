/*
 * Starts the database, clears it on a background task, then plays the logo animation. Only after
 * the animation ends does it wait for the database-created flag and route to StartActivity if the
 * terms were accepted or to PolicyActivity otherwise. The splash therefore lasts at least as long
 * as the clear and the animation together.
 */
package com.landalix.wsdevreg

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.quickfix.GlobalRegisterState

class SplashActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)



        DatabaseCreator.createDb(this)
        ClearDb().execute()
        GlobalRegisterState().canRegister = false

    }


    @SuppressLint("StaticFieldLeak")
    inner class ClearDb: AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit) {
            try {
                DatabaseCreator.clearDatabase()
            } catch (e: IllegalStateException) {
                L.d("DB was empty")
            }
        }

        override fun onPostExecute(result: Unit?) {
            val observer = object :Observer<Boolean> {
                override fun onChanged(created: Boolean?) {
                    // Only a true value routes, so a false one leaves the splash open until a
                    // later true.
                    if(created!!) {
                        val sharedPref = getSharedPreferences(getString(R.string.preferences_file_key),
                                Context.MODE_PRIVATE)
                        // A missing key defaults to false, so a first launch goes to the terms
                        // screen.
                        if (sharedPref.getBoolean(getString(R.string.sp_accepted_terms), false)) {
                            startActivity(Intent(this@SplashActivity, StartActivity::class.java))
                        } else {
                            startActivity(Intent(this@SplashActivity, PolicyActivity::class.java))
                        }
                        // Finishing removes the splash from the back stack.
                        finish()
                    }
                }
            }

            val animation = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.splash_appear)
            animation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationRepeat(p0: Animation?) {}
                override fun onAnimationStart(p0: Animation?) {}
                override fun onAnimationEnd(p0: Animation?) {
                    // Observing here, with the activity as lifecycle owner, delays routing until
                    // the animation ends, and LiveData delivers an already-set value right away.
                    DatabaseCreator.databaseCreated.observe(this@SplashActivity, observer)
                }
            })

            findViewById<ImageView>(R.id.dantLogo).startAnimation(animation)
        }

    }
}
