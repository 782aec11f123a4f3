package io.myproxy.myopenproxy

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.myproxy.myopenproxy.ui.MainActivity

import org.jetbrains.anko.intentFor

class StartActivity: AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Hand over to the main screen with the RUN action and close this one
    startActivity(intentFor<MainActivity>().apply {
      // The RUN action marks this intent as the launcher hand-off.
      action = Intent.ACTION_RUN
    })
    // Finishing takes this screen off the back stack, so Back never returns to it.
    finish()
  }

}
