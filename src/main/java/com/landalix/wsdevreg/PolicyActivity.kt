/*
 * Shows the terms as HTML and, on accept, records acceptance in private shared preferences and
 * moves on to StartActivity. SplashActivity reads the same preference file and key to decide
 * whether this screen is needed.
 */
package com.landalix.wsdevreg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

class PolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)

        findViewById<TextView>(R.id.txtTerms).text = Html.fromHtml(getString(R.string.p_terms))
        // Makes the links inside the HTML terms clickable.
        findViewById<TextView>(R.id.txtTerms).movementMethod = LinkMovementMethod.getInstance()


        findViewById<Button>(R.id.btnAccept).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val sharedPref = getSharedPreferences(getString(R.string.preferences_file_key),
                        Context.MODE_PRIVATE)
                // apply writes to disk in the background, but the in-memory value updates at once.
                sharedPref.edit().putBoolean(getString(R.string.sp_accepted_terms), true).apply()

                startActivity(Intent(this@PolicyActivity, StartActivity::class.java))
                finish()
            }
        })
    }
}
