/*
 * Robolectric tests that start the app through SplashActivity, drive MainActivity's method channel
 * as the Dart side does with launchApp and call, and check what the shadows record: started
 * intents, toasts, download requests, permission requests and cache files. Permissions,
 * package-manager answers and consent are set on the shadows before a call, and the main looper
 * runs posted or delayed work only when idled. The last tests run ActionRunnable,
 * SortingComparator and MethodChannelDispatcher directly on stub objects and count callbacks.
 */
package com.renbera.sdotz

import android.app.Activity
import android.app.DownloadManager
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.util.Consumer
import androidx.webkit.WebViewCompat
import androidx.window.area.WindowAreaControllerImpl.RearDisplaySessionConsumer
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import app.platform.ActionRunnable
import app.platform.BackgroundResultTask
import app.platform.MethodChannelDispatcher
import app.platform.SortingComparator
import archive.ArchiveEntry
import bridge.QueuedAction
import com.byazt.no.PendingJob
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.r
import loader.FlutterLoader
import loader.InitTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import queue.ActionQueue
import webview.InstanceManager
import webview.InstanceManagerApi
import webview.WeakInstanceReference
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Declared only by supportPermission; until then the package manager does not know it, and the
     * app reports the runtime permission as unsupported.
     */
    private val permission = "com.android.permission.GET_INSTALLED_APPS"
    private val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /**
     * Runs main-looper tasks due within the given seconds, moving the fake clock forward; with 0,
     * only tasks already due run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Sets the flag the app checks for privacy consent; commit writes synchronously, so a launch
     * or call right after sees it.
     */
    private fun consent() = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0)
        .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()

    /**
     * A dangerous protection level makes it a runtime permission, which is what turns
     * supportsRuntimePermission to true.
     */
    private fun supportPermission() = packageManager.addPermissionInfo(PermissionInfo().apply {
        name = permission
        protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
    })

    /**
     * Removes and returns the oldest intent the activity started, or null once none is left, so
     * each intent is checked only once.
     */
    private fun Activity.opened() = shadowOf(this).nextStartedActivity

    @Test
    fun splashOpensMainActivityWithExtras() {
        // setup runs onCreate, which only posts the hand-off 300 ms ahead; idle(1) lets it run.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("route", "/home")).setup().get()
        idle(1)
        val next = splash.opened()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("/home", next.getStringExtra("route"))
        assertEquals(0, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainActivityTitlesWindowAndRegistersPluginsByConsent() {
        val activity = launchApp()
        assertEquals("闪电120帧", activity.title)
        assertEquals(5, activity.flutterEngine.plugins.size)
        // The blanked title must come back within 2 s, so launch must leave a delayed task that
        // sets it again.
        activity.title = ""
        idle(2)
        assertEquals("闪电120帧", activity.title)
        // Consent is read when plugins are registered, so only a new launch shows the four extra
        // plugins (5 becomes 9).
        consent()
        assertEquals(9, launchApp().flutterEngine.plugins.size)
    }

    @Test
    fun openExternalUrlAndSettings() {
        val activity = launchApp()
        // The URL is trimmed before it is opened, as the dataString on the next line shows.
        assertEquals(true, activity.call("openExternalUrl", " https://example.org/ ").value)
        assertEquals("https://example.org/", activity.opened().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        // A blank URL trims to empty, answers false and starts nothing; the null below also shows
        // the earlier intent was consumed.
        assertEquals(false, activity.call("openExternalUrl", "  ").value)
        assertNull(activity.opened())

        assertEquals(true, activity.call("openApplicationSettings").value)
        val settings = activity.opened()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.renbera.sdotz", settings.dataString)
    }

    @Test
    fun buildNumberAndUnknownMethod() {
        val activity = launchApp()
        assertEquals("101", activity.call("getAppBuildNumber").value)
        assertTrue(activity.call("noSuchMethod").notImplemented)
    }

    @Test
    fun downloadUpdatePackageQueuesHttpOnly() {
        val activity = launchApp()
        assertEquals(true, activity.call("downloadUpdatePackage", "https://example.org/app.apk").value)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The activity keeps the id DownloadManager returned in downloadId; the shadow request
        // under that id holds what was queued.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(activity.downloadId))
        assertEquals("https://example.org/app.apk", request.uri.toString())
        // The file goes into the app's external files directory named Download; only the parent is
        // checked, not the file name.
        assertEquals(activity.getExternalFilesDir("Download")!!.path, File(request.destination.path!!).parent)
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())

        // A non-HTTP scheme and an empty URL answer false without queueing, so the count stays at
        // the one request above.
        assertEquals(false, activity.call("downloadUpdatePackage", "ftp://example.org/app.apk").value)
        assertEquals(false, activity.call("downloadUpdatePackage", "").value)
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun completedDownloadOpensInstallerOrSaysWhy() {
        val activity = launchApp()
        activity.call("downloadUpdatePackage", "https://example.org/app.apk")
        // Sets the status on the shadow request under downloadId, whatever id is passed, then
        // broadcasts completion for id and idles so the app's receiver runs.
        fun finish(status: Int, id: Long = activity.downloadId) {
            val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
            Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(activity.downloadId)).status = status
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
        }
        // The download call above showed a toast; resetting makes the zero count below mean the
        // broadcast showed none.
        ShadowToast.reset()
        // A completion for an id the app did not queue is ignored.
        finish(STATUS_SUCCESSFUL, activity.downloadId + 1)
        assertEquals(0, ShadowToast.shownToastCount())
        finish(STATUS_FAILED)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        finish(STATUS_SUCCESSFUL)
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast())

        activity.apkFile!!.writeText("apk")
        // With the file present but package installs not allowed, the app asks for the
        // unknown-sources setting instead of installing.
        finish(STATUS_SUCCESSFUL)
        assertEquals("请允许安装未知来源应用后继续更新", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.opened().action)

        packageManager.setCanRequestPackageInstalls(true)
        finish(STATUS_SUCCESSFUL)
        val installer = activity.opened()
        assertEquals("content://com.renbera.sdotz.update.fileprovider", installer.dataString!!.substringBeforeLast('/').substringBeforeLast('/'))
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cacheSizeCountsBothCacheDirs() {
        val activity = launchApp()
        File(activity.cacheDir, "a.bin").writeBytes(ByteArray(10))
        File(activity.externalCacheDir, "b.bin").writeBytes(ByteArray(5))
        // 10 + 5 = 15 bytes, so both directories count; the reply comes later, so call waits up to
        // 5 s.
        assertEquals(15L, activity.call("getAppCacheSizeBytes", waitMillis = 5000).value)

        val failed = DartReply()
        // Runs the task directly with a throwing Callable; the caught IOException must become an
        // error reply carrying the code given to the task.
        BackgroundResultTask(Callable { throw IOException("disk") }, activity, failed, "read_cache_failed", 0).run()
        idle()
        assertEquals("read_cache_failed", failed.errorCode)
    }

    @Test
    fun clearAppCacheEmptiesCacheDirs() {
        val activity = launchApp()
        File(activity.cacheDir, "images/deep").mkdirs()
        File(activity.cacheDir, "images/deep/c.bin").writeBytes(ByteArray(7))
        File(activity.externalCacheDir, "b.bin").writeBytes(ByteArray(5))
        // The reply is the size measured after clearing, so 0, and both directories, including the
        // nested images tree, are left with no entries.
        assertEquals(0L, activity.call("clearAppCache", waitMillis = 5000).value)
        assertEquals(0, activity.cacheDir.list()!!.size + activity.externalCacheDir!!.list()!!.size)
    }

    @Test
    fun installedAppsPermissionCapability() {
        val activity = launchApp()
        val none = mapOf("supportsRuntimePermission" to false, "granted" to false, "canRequestAgain" to false)
        assertEquals(none, activity.call("getInstalledAppsPermissionCapability").value)
        supportPermission()
        packageManager.setShouldShowRequestPermissionRationale(permission, true)
        assertEquals(none + mapOf("supportsRuntimePermission" to true, "canRequestAgain" to true),
            activity.call("getInstalledAppsPermissionCapability").value)
        // Once granted, canRequestAgain falls back to false although the rationale flag is still
        // set.
        shadowOf(activity.application).grantPermissions(permission)
        assertEquals(none + mapOf("supportsRuntimePermission" to true, "granted" to true),
            activity.call("getInstalledAppsPermissionCapability").value)
    }

    @Test
    fun requestInstalledAppsPermission() {
        val activity = launchApp()
        // Without the declared permission the request answers at once with the capability map
        // instead of asking.
        assertEquals(false, (activity.call("requestInstalledAppsPermission").value as Map<*, *>)["supportsRuntimePermission"])
        supportPermission()
        // Now the system dialog is requested, so the reply waits for onRequestPermissionsResult; a
        // second request meanwhile is refused, not queued.
        val pending = activity.call("requestInstalledAppsPermission")
        assertFalse(pending.done)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), asked.requestedPermissions.toList())
        assertEquals("permission_request_busy", activity.call("requestInstalledAppsPermission").errorCode)

        shadowOf(activity.application).grantPermissions(permission)
        // The result must carry the request code the app used; it completes the pending reply.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, (pending.value as Map<*, *>)["granted"])
        assertEquals(true, (activity.call("requestInstalledAppsPermission").value as Map<*, *>)["granted"])
    }

    // Robolectric 4.18.1 shadows getActivityInfo with int flags only; the app asks with ComponentInfoFlags on API 33+.
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class ShadowComponentInfoFlags : ShadowApplicationPackageManager() {
        /**
         * Converts the long flags value to int and calls the int overload, so activities added
         * through addActivityIfNotPresent are found.
         */
        @Implementation
        fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
            getActivityInfo(component, flags.value.toInt())
    }

    @Test
    @Config(shadows = [ShadowComponentInfoFlags::class])
    fun pickLaunchableApplication() {
        val activity = launchApp()
        assertEquals("app_picker_unavailable", activity.call("pickLaunchableApplication").errorCode)

        packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_PICK_ACTIVITY), launcherApp("android", "Picker"))
        val game = ComponentName("com.example.game", "com.example.game.Main")
        // Spaces around the label are trimmed in the reply, and shortName is its first letter, G.
        packageManager.addActivityIfNotPresent(game).nonLocalizedLabel = " Game "
        // Declared so that requestInstalledAppsPermission would really ask; its busy error inside
        // pick then shows that a pending pick blocks it.
        supportPermission()
        // Starts a pick, checks that both kinds of request are busy while it waits, then hands the
        // result code and chosen component back through the started intent.
        fun pick(resultCode: Int, picked: ComponentName?): DartReply {
            val reply = activity.call("pickLaunchableApplication")
            assertFalse(reply.done)
            assertEquals("app_picker_busy", activity.call("pickLaunchableApplication").errorCode)
            assertEquals("permission_request_busy", activity.call("requestInstalledAppsPermission").errorCode)
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, resultCode, Intent().setComponent(picked))
            assertTrue(reply.done)
            return reply
        }
        assertEquals(mapOf("packageName" to "com.example.game", "activityName" to "com.example.game.Main",
            "displayName" to "Game", "shortName" to "G"), pick(Activity.RESULT_OK, game).value)
        assertNull(pick(Activity.RESULT_CANCELED, game).value)
        // Picking the app's own activity, or no component at all, is rejected.
        assertEquals("invalid_app_selection", pick(Activity.RESULT_OK, ComponentName(activity, MainActivity::class.java)).errorCode)
        assertEquals("invalid_app_selection", pick(Activity.RESULT_OK, null).errorCode)
    }

    /**
     * ResolveInfo for a launcher entry named pkg.Main; flags go on its ApplicationInfo, e.g.
     * FLAG_SYSTEM.
     */
    private fun launcherApp(pkg: String, label: String, flags: Int = 0) = ResolveInfo().apply {
        nonLocalizedLabel = label
        activityInfo = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        }
    }

    @Test
    fun scanLaunchableApplications() {
        val activity = launchApp()
        assertEquals("installed_apps_permission_denied", activity.call("scanLaunchableApplications").errorCode)
        supportPermission()
        shadowOf(activity.application).grantPermissions(permission)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Of five entries only two survive: the app's own package and the FLAG_SYSTEM app are
        // dropped, and com.example.alpha yields one entry, Alpha; the rest come back ordered by
        // name, Alpha before beta although beta was added first.
        listOf(
            launcherApp("com.example.beta", "beta"),
            launcherApp("com.renbera.sdotz", "Self"),
            launcherApp("com.android.system", "System", ApplicationInfo.FLAG_SYSTEM),
            launcherApp("com.example.alpha", "Alpha"),
            launcherApp("com.example.alpha", "Alpha Second")
        ).forEach { packageManager.addResolveInfoForIntent(launcher, it) }
        val apps = activity.call("scanLaunchableApplications").value as List<*>
        assertEquals(listOf("Alpha", "beta"), apps.map { (it as Map<*, *>)["displayName"] })
    }

    @Test
    fun prepareAnalyticsNeedsConsentAndRegistersOnce() {
        val activity = launchApp()
        assertEquals("privacy_not_agreed", activity.call("prepareUmengAnalyticsInitialization").errorCode)
        assertEquals(5, activity.flutterEngine.plugins.size)

        consent()
        // The handler in place before the call, used to show that the call installs the
        // uncaught-exception logger.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val reply = activity.call("prepareUmengAnalyticsInitialization")
        assertTrue(reply.done && reply.errorCode == null && reply.value == null)
        val logger = Thread.getDefaultUncaughtExceptionHandler()
        assertNotSame(before, logger)
        // A second call leaves 9 plugins, not 13, and the same handler, so both plugin
        // registration and the logger install happen once.
        activity.call("prepareUmengAnalyticsInitialization")
        assertEquals(9, activity.flutterEngine.plugins.size)
        assertSame(logger, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun queuedActionsRunWhileNoneIsCurrent() {
        val ran = mutableListOf<Int>()
        val queue = ActionQueue()
        // The second action sets current, so kind 1 stops after it: actions 1 and 2 run and are
        // removed, and 3 stays pending.
        queue.pending.addAll(listOf(QueuedAction { ran += 1 }, QueuedAction { ran += 2; queue.current = "busy" }, QueuedAction { ran += 3 }))
        ActionRunnable(queue, 1).run()
        assertEquals(listOf(1, 2), ran)
        assertEquals(1, queue.pending.size)
    }

    @Test
    fun collectedWebViewInstancesAreReleased() {
        val messenger = BinaryMessenger()
        val manager = InstanceManager(InstanceManagerApi(messenger))
        // One object stored under id 7 in all three maps, with the reference tied to the manager's
        // queue; enqueue then marks it as if collected.
        val reference = WeakInstanceReference(Any(), manager.referenceQueue)
        manager.referenceIds[reference] = 7L
        manager.strongInstances[7L] = reference
        manager.weakInstances[7L] = reference
        reference.enqueue()
        // The manager posted its release task 3000 ms ahead when built, so 3 s lets it run: id 7
        // leaves both maps and is sent to removeStrongReference.
        idle(3)
        assertTrue(manager.strongInstances.isEmpty() && manager.weakInstances.isEmpty())
        assertEquals(listOf(7L), messenger.sent.single().second)
        assertTrue(messenger.sent.single().first.endsWith("removeStrongReference"))
        // The release task posts itself again, 3000 ms after now.
        assertEquals(SystemClock.uptimeMillis() + 3000, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis())
    }

    @Test
    fun archiveEntriesSortByPathNullFirst() {
        val entries = listOf(ArchiveEntry("b"), ArchiveEntry(null), ArchiveEntry("a"))
        assertEquals(listOf(null, "a", "b"), entries.sortedWith(SortingComparator(1)).map { it.path })
    }

    @Test
    fun handOnKindsRun() {
        var ended = 0
        val session = object : WindowAreaSessionCallback { override fun onSessionEnded(t: Throwable?) { ended++ } }
        // Seven callbacks here add one, those for kinds 3 to 8 and the dispatcher's, and 7 is
        // expected; kinds 2 and 10 get objects whose stub methods do nothing.
        ActionRunnable(InitTask(FlutterLoader()), 2).run()
        ActionRunnable(PendingJob { ended++ }, 3).run()
        ActionRunnable(object : WebViewCompat.WebViewStartUpCallback { override fun onSuccess() { ended++ } }, 4).run()
        ActionRunnable(object : WindowAreaPresentationSessionCallback { override fun onSessionEnded(t: Throwable?) { ended++ } }, 5).run()
        ActionRunnable(session, 6).run()
        ActionRunnable(RearDisplaySessionConsumer(session), 7).run()
        ActionRunnable(Consumer<Any> { ended++ }, 8).run()
        ActionRunnable(r(), 10).run()
        MethodChannelDispatcher(object : EmbeddingInterfaceCompat.EmbeddingCallbackInterface {
            override fun onSplitInfoChanged(splitInfo: List<*>) { ended++ }
        }, EmbeddingCompat()).accept(emptyList<Any>())
        assertEquals(7, ended)
    }
}
