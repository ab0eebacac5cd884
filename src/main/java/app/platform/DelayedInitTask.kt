/*
 * Runnable that asks the activity to set its title again.
 */
package app.platform

import com.renbera.sdotz.MainActivity

class DelayedInitTask(
  @JvmField val activity: MainActivity,
  @JvmField val kind: Int
) : Runnable {

  override fun run() {
    activity.updateTitle()
  }
}
