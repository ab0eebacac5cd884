/*
 * Returns the activity's cache size; with kind 1 it first deletes every entry of each cache
 * directory, giving deleteRecursively that directory's canonical path, and measures afterwards.
 */
package app.platform

import com.renbera.sdotz.MainActivity
import java.util.concurrent.Callable

class CacheTask(
  @JvmField val activity: MainActivity,
  @JvmField val kind: Int
) : Callable<Long> {

  override fun call(): Long {
    if (kind == 1) {
      activity.getCacheDirs().forEach { dir ->
        val root = dir.canonicalPath
        dir.listFiles()?.forEach { activity.deleteRecursively(it, root) }
      }
    }
    return activity.getCacheSize()
  }
}
