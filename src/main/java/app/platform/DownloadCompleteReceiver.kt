/*
 * Handles download-complete broadcasts for the app's own update package and, when the download
 * succeeded, opens the system package installer on the downloaded APK. It relies on MainActivity's
 * downloadId and apkFile, which are set when the download is started, and it ignores other
 * downloads. Each check in turn (id, download status, file on disk, permission to install unknown
 * apps) either returns early, often with a toast, or passes control to the next, ending with a
 * content URI handed to the installer.
 */
package app.platform

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.renbera.sdotz.MainActivity

class DownloadCompleteReceiver(
    @JvmField val activity: MainActivity
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast with no id extra yields -1.
    val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
    if (completedId != activity.downloadId) {
      return
    }

    val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val query = DownloadManager.Query().setFilterById(completedId)
    // use closes the cursor; a missing row or status column counts as a failure.
    val isSucceeded = downloadManager.query(query).use { cursor ->
      if (cursor.moveToFirst()) {
        val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        if (statusColumn >= 0) {
          cursor.getInt(statusColumn) == DownloadManager.STATUS_SUCCESSFUL
        } else {
          false
        }
      } else {
        false
      }
    }
    if (!isSucceeded) {
      Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
      return
    }

    // A null apkFile returns silently, with no toast.
    val apkFile = activity.apkFile ?: return
    if (!apkFile.exists()) {
      Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
      return
    }

    // From API 26 the user must allow this app to install packages, so they are sent to that
    // settings page instead, and the install does not start during this call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !activity.packageManager.canRequestPackageInstalls()) {
      val settingsIntent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${activity.packageName}")
      ).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      Toast.makeText(
        activity,
        "请允许安装未知来源应用后继续更新",
        Toast.LENGTH_LONG
      ).show()
      activity.startActivity(settingsIntent)
      return
    }

    // The authority must match a FileProvider declared for the app, and the file must lie under
    // its configured paths, or getUriForFile throws IllegalArgumentException.
    val apkUri = FileProvider.getUriForFile(
      activity,
      "com.renbera.sdotz.update.fileprovider",
      apkFile
    )
    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Read permission lets the installer open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(installIntent)
  }
}
