/*
 * Hosts the Flutter UI and backs the "fanhua/app_control" method channel, whose handler is given
 * this activity and the engine. Some plugins are always registered; others wait for a stored
 * privacy-consent flag. Delayed init tasks are scheduled after launch. Helpers measure and clear
 * the app's cache directories, download an update APK through DownloadManager, and report a
 * runtime permission's state. App-picker and permission results reach Dart through stored
 * MethodChannel.Result fields, each cleared before its single reply.
 */
package com.renbera.sdotz

import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.platform.DelayedInitTask
import app.platform.DownloadCompleteReceiver
import app.platform.MethodChannelDispatcher
import app.platform.PackageFlagsProvider
import base.PluginRegistrant4
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import compat.ReceiverRegistrar
import consent.PluginRegistrant6
import core.PluginRegistrant3
import deferred.PluginRegistrant
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import optional.PluginRegistrant2
import startup.PluginRegistrant5

class MainActivity : FlutterActivity() {
    /**
     * Created on the first download and reused after that; onDestroy unregisters it and sets it
     * back to null.
     */
    var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * Keeps registerCommonPlugins from adding the consent-gated plugins more than once for this
     * activity.
     */
    var pluginsRegistered = false
    /**
     * Pending Dart reply for the app picker, answered and cleared in onActivityResult.
     */
    var appPickCallback: MethodChannel.Result? = null
    /**
     * Pending Dart reply for the permission request, answered and cleared in
     * onRequestPermissionsResult.
     */
    var permissionCallback: MethodChannel.Result? = null
    /**
     * Holds the id from DownloadManager.enqueue and stays at -1 until a download is queued.
     */
    var downloadId: Long = -1
    /**
     * Each new download replaces this with its own target file.
     */
    var apkFile: File? = null

    fun updateTitle() {
        // If the string resource is blank after trimming, the built-in name is used instead.
        val displayName = getString(R.string.app_name).trim()
            .ifEmpty { "闪电120帧" }

        title = displayName
        // Sets the label shown in the recents screen as well as the activity title.
        setTaskDescription(
            ActivityManager.TaskDescription(displayName)
        )
    }

    fun getCacheSize(): Long {
        // Each directory is measured against its own canonical path as root, so entries that
        // resolve outside it count as zero.
        return getCacheDirs().sumOf { dir ->
            measureSize(dir, dir.canonicalPath)
        }
    }

    fun getCacheDirs(): List<File> {
        // externalCacheDir can be null when external storage is unavailable. Directories with the
        // same canonical path are kept once, so none is counted twice.
        return listOf(cacheDir, externalCacheDir)
            .filterNotNull()
            .distinctBy { it.canonicalPath }
    }

    /**
     * Example: a 100-byte file plus a subdirectory holding a 50-byte file gives 150. An unreadable
     * directory, where listFiles returns null, counts as 0.
     */
    fun measureSize(file: File, root: String): Long {
        if (!file.isInsideDir(root)) return 0L

        return when {
            file.isFile -> file.length().takeIf { it >= 0 } ?: 0L
            file.isDirectory -> file.listFiles()?.sumOf { measureSize(it, root) } ?: 0L
            else -> 0L
        }
    }

    fun deleteRecursively(file: File, root: String) {
        if (!file.isInsideDir(root)) return

        // Children are removed first, because File.delete only removes an empty directory.
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it, root) }
        }

        // Failures are ignored, so a run can leave some files behind. If this is called on the
        // root itself, the root passes the check and is deleted too once it is empty.
        runCatching {
            file.delete()
        }
    }

    fun File.isInsideDir(root: String): Boolean {
        val path = runCatching {
            canonicalPath
        }.getOrNull() ?: return false
        // The separator stops a sibling that shares the prefix from matching: with root /a/cache,
        // the path /a/cache2/x is rejected. A failed canonicalPath also gives false.
        return path == root || path.startsWith(root + File.separator)
    }

    fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        // Only http and https URLs are queued; anything else returns false with no side effects.
        if (scheme != "http" && scheme != "https") return false

        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) downloadDir.mkdirs()

        // The timestamp gives each download a distinct file name inside the app-specific Downloads
        // directory.
        val outputFile = File(downloadDir, "sdotz_update_${System.currentTimeMillis()}.apk")
        apkFile = outputFile

        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(outputFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)

        // Only one completion receiver is registered, however many downloads are started.
        if (downloadReceiver == null) {
            downloadReceiver = DownloadCompleteReceiver(this)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // On API 33 and up, registration goes through ReceiverRegistrar; below that, the plain
            // registerReceiver call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistrar.register(this, downloadReceiver!!, filter)
            } else {
                registerReceiver(downloadReceiver, filter)
            }
        }

        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    fun getInstallPermissionState(): Map<String, Any> {
        // False when the permission is not defined on the device or is not of the dangerous
        // protection level.
        val supportsRuntimePermission = try {
            val permissionInfo = packageManager.getPermissionInfo("com.android.permission.GET_INSTALLED_APPS", 0)

            val protectionLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permissionInfo.protection
            } else {
                // Before P, the upper bits of protectionLevel hold flags, so they are masked off
                // before comparing the base level.
                permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
            }

            protectionLevel == PermissionInfo.PROTECTION_DANGEROUS

        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        val granted = supportsRuntimePermission && ContextCompat.checkSelfPermission(
            this,
            "com.android.permission.GET_INSTALLED_APPS"
        ) == PackageManager.PERMISSION_GRANTED

        // True only for a supported, ungranted permission for which the system says a rationale
        // should be shown.
        val canRequestAgain = supportsRuntimePermission && !granted && ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            "com.android.permission.GET_INSTALLED_APPS"
        )

        return mapOf(
            "supportsRuntimePermission" to supportsRuntimePermission,
            "granted" to granted,
            "canRequestAgain" to canRequestAgain
        )
    }

    fun initAfterLaunch() {
        updateTitle()
        // Queues the three init tasks with indexes 0, 1 and 2, at 0, 500 and 1500 ms after this
        // call.
        window.decorView.post(DelayedInitTask(this, 0))
        window.decorView.postDelayed(DelayedInitTask(this, 1), 500L)
        window.decorView.postDelayed(DelayedInitTask(this, 2), 1500L)
    }

    fun registerCommonPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) return
        // Exceptions thrown while adding a plugin are swallowed. The flag below is set even if
        // some plugins failed.
        fun registerPlugin(plugin: FlutterPlugin) {
            try {
                flutterEngine.plugins.add(plugin)
            } catch (e: Exception) {
                // A plugin that fails to register is skipped.
            }
        }
        registerPlugin(PluginRegistrant6())
        registerPlugin(PluginRegistrant())
        registerPlugin(PluginRegistrant2())
        registerPlugin(UmengCommonSdkPlugin())
        pluginsRegistered = true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        fun registerPlugin(plugin: FlutterPlugin) {
            try {
                flutterEngine.plugins.add(plugin)
            } catch (e: Exception) {
                // A plugin that fails to register is skipped.
            }
        }
        registerPlugin(JniPlugin())
        registerPlugin(JniFlutterPlugin())

        registerPlugin(PluginRegistrant5())
        registerPlugin(PluginRegistrant3())
        registerPlugin(PluginRegistrant4())
        // The shared_preferences plugin stores Dart values in this file, with keys carrying the
        // "flutter." prefix.
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        if (prefs.getBoolean("flutter.privacy_consent_agreed", false)) {
            registerCommonPlugins(flutterEngine)
        }
        initAfterLaunch()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control"
        ).setMethodCallHandler(MethodChannelDispatcher(this, flutterEngine))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != REQUEST_APP_PICK) return

        val callback = appPickCallback ?: return
        // Cleared before replying, so a later result cannot answer the same call twice.
        appPickCallback = null

        if (resultCode != Activity.RESULT_OK) {
            // When the user cancels or the picker fails, Dart receives null rather than an error.
            callback.success(null)
            return
        }

        val component = data?.component
        if (component == null) {
            callback.error("invalid_app_selection", "系统未返回有效的应用信息", null)
            return
        }

        // Picking this app itself is rejected.
        if (component.packageName == packageName) {
            callback.error("invalid_app_selection", "不能添加当前应用", null)
            return
        }

        val appInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getActivityInfo(component, PackageFlagsProvider.getFlags())
            } else {
                packageManager.getActivityInfo(component, DEFAULT_MODE)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // Falls back to the last segment of the package name, for example com.example.notes gives
        // "notes". A name without dots is used whole.
        val displayName = appInfo
            ?.loadLabel(packageManager)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: component.packageName.substringAfterLast('.', component.packageName)

        // Takes the whole first code point, so a character stored as a surrogate pair is not
        // split.
        val shortName = String(Character.toChars(displayName.codePointAt(0)))
        callback.success(
            mapOf(
                "packageName" to component.packageName,
                "activityName" to component.className,
                "displayName" to displayName,
                "shortName" to shortName
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAfterLaunch()
    }

    override fun onDestroy() {
        downloadReceiver?.let {
            // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
            // registered.
            runCatching { unregisterReceiver(it) }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSION) return
        val callback = permissionCallback ?: return
        permissionCallback = null
        // Replies with freshly queried state instead of reading grantResults.
        callback.success(getInstallPermissionState())
    }

    override fun onResume() {
        super.onResume()
        initAfterLaunch()
    }

    companion object {
        /**
         * These request codes separate the picker and permission results from other activity
         * results.
         */
        const val REQUEST_APP_PICK = 21316
        const val REQUEST_PERMISSION = 21317
    }
}

/**
 * Flags value passed to getActivityInfo below API 33.
 */
private inline val DEFAULT_MODE: Int
    get() = 0
