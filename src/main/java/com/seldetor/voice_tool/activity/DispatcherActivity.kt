/*
 * Hosts one fragment whose class, arguments, theme and title come from the intent extras. Back and
 * up presses reach the hosted BaseFragment first. REPLACE_FRAGMENT events on the default EventBus
 * change which fragment receives them.
 */
package com.seldetor.voice_tool.activity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.seldetor.BaseFragment
import com.seldetor.voice_tool.R
import com.seldetor.voice_tool.event.Event
import com.seldetor.voice_tool.event.EventType
import com.seldetor.voice_tool.widget.theme.ThemeHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DispatcherActivity : LockSecretaryActivity() {

  private var contentFragment: Fragment? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val bundle = intent.extras
    if (bundle != null) {
      // Set before setContentView so the layout inflates with this theme.
      setTheme(bundle.getInt("theme", R.style.CommonTheme))
      setContentView(R.layout.activity_common)
      configureActionBar(bundle)
      // Without extras nothing is hosted and contentFragment stays null.
      contentFragment = Fragment.instantiate(applicationContext, bundle.getString("f_name"), bundle.getBundle("f_args"))
      supportFragmentManager.beginTransaction().add(R.id.container, contentFragment!!).commit()
    }

    EventBus.getDefault().register(this)
  }

  private fun configureActionBar(bundle: Bundle) {
    title = bundle.getString("title")
    val bar = supportActionBar
    if (bar != null) {
      bar.setBackgroundDrawable(ColorDrawable(ThemeHelper.getInstance().primaryColor))
    }
    // The up arrow shows unless "back_enable" is false.
    bar?.setDisplayHomeAsUpEnabled(bundle.getBoolean("back_enable", true))
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    // Let the hosted fragment consume the back press first
    if (contentFragment is BaseFragment) {
      // True means the fragment consumed the press; only false falls through to the default.
      if (!(contentFragment as BaseFragment).onBackPressed()) {
        super.onBackPressed()
      }
    } else {
      super.onBackPressed()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  @Subscribe
  fun onEvent(event: Event) {
    val obj = event.obj
    if (event.type == EventType.REPLACE_FRAGMENT) {
      if (obj is BaseFragment) {
        // Only the reference changes, with no transaction, so the swap affects only back handling.
        contentFragment = obj
      }
    }
  }

}
