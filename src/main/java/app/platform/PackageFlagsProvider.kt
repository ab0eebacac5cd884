/*
 * Supplies zero-valued flag objects for the PackageManager overloads that take typed flags, which
 * exist from API 33.
 */
package app.platform

import android.content.pm.PackageManager

object PackageFlagsProvider {

  fun resolveInfoFlags(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(0)

  fun getFlags(): PackageManager.ComponentInfoFlags = PackageManager.ComponentInfoFlags.of(0)
}
