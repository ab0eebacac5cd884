/*
 * Serves Flutter method-channel calls for MainActivity: opening URLs and settings pages, starting
 * update downloads, reading and clearing the cache, the installed-apps permission, a launcher-app
 * picker and scan, and analytics setup gated on privacy consent. Most branches reply on the result
 * right away. The cache calls reply from a worker thread. The permission and picker calls store
 * the result on the activity, which replies later from its result callbacks. The same object also
 * serves as an embedding Consumer whose owner and data mean something else, so which fields are
 * valid depends on how it was created.
 */
package app.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import com.renbera.sdotz.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class MethodChannelDispatcher(
  @JvmField val owner: Any?,
  @JvmField val data: Any?
) : MethodCallHandler, Consumer<List<*>> {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val activity = owner as MainActivity
    when (call.method) {
      "openExternalUrl" -> {
        // A missing, null or whitespace-only url trims to empty and replies false.
        val url = call.argument<String>("url")?.trim().orEmpty()
        if (url.isEmpty()) {
          result.success(false)
          return
        }
      
        try {
          // If no app can handle the URI, startActivity throws; the exception is caught and the
          // reply is false.
          activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          result.success(true)
        } catch (_: Exception) {
          result.success(false)
        }
      }

      "openApplicationSettings" -> {
        val packageUri = Uri.parse("package:${activity.packageName}")
        val didOpen = try {
          activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
          true
        } catch (_: Exception) {
          false
        }
        result.success(didOpen)
      }

      "getAppBuildNumber" -> {
        // The build number is a fixed string and is not read from the package.
        result.success("101")
      }

      "downloadUpdatePackage" -> {
        val url = call.argument<String>("url")?.trim().orEmpty()
        if (url.isEmpty()) {
          result.success(false)
          return
        }
      
        try {
          // The reply is whatever startDownload returns, and a thrown exception becomes a
          // download_update_failed error.
          result.success(activity.startDownload(url))
        } catch (e: Exception) {
          result.error("download_update_failed", e.message, null)
        }
      }

      "getAppCacheSizeBytes" -> {
        // Measures the cache on a worker thread and replies from there.
        val task = CacheTask(activity, 0)
        Thread(BackgroundResultTask(task, activity, result, "read_cache_failed", 0)).start()
      }

      "clearAppCache" -> {
        // Clears the cache on a worker thread and replies from there.
        val task = CacheTask(activity, 1)
        Thread(BackgroundResultTask(task, activity, result, "clear_cache_failed", 0)).start()
      }

      "getInstalledAppsPermissionCapability" -> {
        result.success(activity.getInstallPermissionState())
      }

      "requestInstalledAppsPermission" -> {
        val permissionState = activity.getInstallPermissionState()
        // as? with == true treats a missing or non-Boolean entry as false.
        val isGranted = permissionState["granted"] as? Boolean == true
        val supportsRequest = permissionState["supportsRuntimePermission"] as? Boolean == true
        // If runtime requests are not supported, or access is already granted, the current state
        // is returned without prompting.
        if (!supportsRequest || isGranted) {
          result.success(permissionState)
          return
        }
      
        // Both the permission request and the picker keep their pending result on the activity, so
        // only one of them may be outstanding at a time, and a second call gets a busy error.
        if (activity.permissionCallback != null || activity.appPickCallback != null) {
          result.error("permission_request_busy", "系统授权窗口正在使用中", null)
          return
        }
      
        // The result is stored before the request so the activity's permission callback can reply,
        // and it is cleared on failure so later requests are not blocked.
        activity.permissionCallback = result
        try {
          ActivityCompat.requestPermissions(
            activity,
            arrayOf("com.android.permission.GET_INSTALLED_APPS"),
            MainActivity.REQUEST_PERMISSION
          )
        } catch (e: Exception) {
          activity.permissionCallback = null
          result.error("permission_request_failed", e.message ?: "无法申请应用列表权限", null)
        }
      }

      "pickLaunchableApplication" -> {
        if (activity.appPickCallback != null || activity.permissionCallback != null) {
          result.error("app_picker_busy", "应用选择器正在使用中", null)
          return
        }
      
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
          addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val pickerIntent = Intent(Intent.ACTION_PICK_ACTIVITY).apply {
          putExtra(Intent.EXTRA_INTENT, launcherIntent)
          putExtra(Intent.EXTRA_TITLE, "选择要添加的游戏")
        }
      
        // The picker's availability is checked before the callback is stored, so an unsupported
        // system never leaves a pending result behind.
        if (pickerIntent.resolveActivity(activity.packageManager) == null) {
          result.error("app_picker_unavailable", "当前系统不支持应用选择器", null)
          return
        }
      
        activity.appPickCallback = result
        try {
          activity.startActivityForResult(pickerIntent, MainActivity.REQUEST_APP_PICK)
        } catch (e: ActivityNotFoundException) {
          activity.appPickCallback = null
          result.error("app_picker_unavailable", "当前系统不支持应用选择器", null)
        } catch (e: Exception) {
          activity.appPickCallback = null
          result.error("app_picker_failed", e.message ?: "无法打开应用选择器", null)
        }
      }

      "scanLaunchableApplications" -> {
        val permissionState = activity.getInstallPermissionState()
        val isGranted = permissionState["granted"] as? Boolean == true
        val supportsRequest = permissionState["supportsRuntimePermission"] as? Boolean == true
        // Scanning needs both runtime support and a granted permission.
        if (!supportsRequest || !isGranted) {
          result.error("installed_apps_permission_denied", "尚未获得应用列表权限", null)
          return
        }
      
        try {
          val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
          }
          val packageManager = activity.packageManager
          // API 33 and later take a ResolveInfoFlags object; older levels take int flags, here 0.
          val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
              launcherIntent,
              PackageFlagsProvider.resolveInfoFlags()
            )
          } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(launcherIntent, 0)
          }
          // Keyed by package with putIfAbsent, so only the first launcher activity of each package
          // is kept.
          val applications = linkedMapOf<String, Map<String, Any?>>()
          resolveInfos.forEach { resolveInfo ->
            val activityInfo = resolveInfo.activityInfo ?: return@forEach
            val applicationInfo = activityInfo.applicationInfo ?: return@forEach
            // The app itself, system apps and updated system apps are left out.
            if (activityInfo.packageName == activity.packageName ||
              applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
              applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0) {
              return@forEach
            }
            // A null or blank label falls back to the last package segment; for example,
            // com.example.game becomes game.
            val displayName = resolveInfo.loadLabel(activity.packageManager)
              ?.toString()
              ?.trim()
              ?.takeIf { it.isNotEmpty() }
              ?: activityInfo.packageName.substringAfterLast('.')
            // The first code point is taken, not the first char, so a character made of a
            // surrogate pair stays whole.
            val shortName = String(Character.toChars(displayName.codePointAt(0)))
            applications.putIfAbsent(
              activityInfo.packageName,
              mapOf(
                "packageName" to activityInfo.packageName,
                "activityName" to activityInfo.name,
                "displayName" to displayName,
                "shortName" to shortName
              )
            )
          }
          result.success(
            applications.values
              .sortedWith(SortingComparator(0))
          )
        } catch (error: Exception) {
          result.error("scan_installed_apps_failed", error.message ?: "扫描应用列表失败", null)
        }
      }

      "prepareUmengAnalyticsInitialization" -> {
        // The consent flag is read from Flutter's shared preferences file under the flutter.
        // prefix, and a missing flag counts as not agreed.
        if (!activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getBoolean("flutter.privacy_consent_agreed", false)) {
          result.error("privacy_not_agreed", "Privacy consent is required before initializing Umeng.", null)
          return
        }
      
        // data must be the FlutterEngine here; plugins are registered before the error logger
        // starts, and the reply is a null success.
        activity.registerCommonPlugins(data as FlutterEngine)
        ErrorLogger.initialize(activity)
        result.success(null)
      }

      else -> result.notImplemented()
    }
  }

  override fun accept(t: List<*>) {
    // owner and data are reused as the callback and the EmbeddingCompat, and the list is forwarded
    // unchanged.
    EmbeddingCompat.a(owner as EmbeddingInterfaceCompat.EmbeddingCallbackInterface, data as EmbeddingCompat, t)
  }
}
