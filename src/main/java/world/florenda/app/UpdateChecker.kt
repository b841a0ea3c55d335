/*
 * Checks a remote JSON manifest for a newer version code and, when there is one, offers a dialog
 * that downloads the APK into the cache directory and hands it to the system installer. check
 * decides whether to query at all, runs fetchJson on a background thread and compares the result
 * with installedCode. It then either posts showDialog to the UI thread or stores a short-lived "up
 * to date" record in shared preferences. In the dialog, the positive button first checks install
 * permission; downloadAndInstall then streams the file on another thread and posts progress and
 * installApk back to the UI, and its done callback either restores or dismisses the dialog.
 */
package world.florenda.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Проверяет update.json и предлагает скачать/установить APK по ссылке. */
class UpdateChecker(private val activity: AppCompatActivity) {

    /**
     * The manifest URL and the fallback APK; the fallback's host is also the only host accepted
     * for an APK link taken from the manifest.
     */
    companion object {
        private const val UPDATE_URL = "https://updates.example/app/update.json"
        private const val DEFAULT_APK = "https://updates.example/app/app-debug.apk"
    }

    /**
     * Unless force is set, skips the network when a check within the last ten minutes (600,000 ms)
     * saw this same installed code as current; updating the app changes installedCode and
     * re-enables checking at once.
     */
    fun check(force: Boolean = false) {
        val prefs = activity.getSharedPreferences("florenda_update", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val installed = installedCode()
        // With no stored record last_ok is 0, so the age equals the full current time and the
        // check proceeds.
        if (!force &&
            prefs.getInt("last_ok_code", 0) == installed &&
            now - prefs.getLong("last_ok", 0L) < 10 * 60_000L) return

        Thread {
            try {
                // fetchJson returns null after both attempts fail; the thread then ends with no
                // dialog and no cache change.
                val json = fetchJson(UPDATE_URL) ?: return@Thread
                if (isRemoteNewer(json)) {
                    activity.runOnUiThread { showDialog(json) }
                } else {
                    val remote = json.optInt("versionCode", 0)
                    // The "up to date" record is written only when the manifest carried a positive
                    // versionCode, so a manifest without that field is not cached and is queried
                    // again next time.
                    if (remote > 0) prefs.edit()
                        .putLong("last_ok", now)
                        .putInt("last_ok_code", installed)
                        .apply()
                }
            } catch (e: Exception) {
                // офлайн — не трогаем кэш версии
            }
        }.start()
    }

    /**
     * A missing versionCode reads as 0, which is never greater than a real installed code, so no
     * dialog is shown.
     */
    private fun isRemoteNewer(json: JSONObject): Boolean {
        val remoteCode = json.optInt("versionCode", 0)
        val installed = installedCode()
        return remoteCode > installed
    }

    private fun installedCode(): Int =
        activity.packageManager
            .getPackageInfo(activity.packageName, 0).let {
                // From API 28 the long code is truncated to Int, matching the Int stored in
                // preferences and read from JSON.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode
            }

    private fun showDialog(json: JSONObject) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        val title = view.findViewById<TextView>(R.id.update_title)
        val summary = view.findViewById<TextView>(R.id.update_summary)
        val more = view.findViewById<TextView>(R.id.update_more)
        val notesScroll = view.findViewById<View>(R.id.update_notes_scroll)
        val notes = view.findViewById<TextView>(R.id.update_notes)
        val progress = view.findViewById<ProgressBar>(R.id.update_progress)

        title.text = json.optString("title", "Обновление Florenda")
        summary.text = json.optString("summary", "")
        notes.text = json.optString("notes", "")
        // Качаем только https-ссылку на хосте обновлений, иначе — APK по умолчанию.
        val apkUrl = json.optString("apk", DEFAULT_APK).takeIf {
            Uri.parse(it).let { u -> u.scheme == "https" && u.host == Uri.parse(DEFAULT_APK).host }
        } ?: DEFAULT_APK

        more.setOnClickListener {
            val hidden = notesScroll.visibility != View.VISIBLE
            notesScroll.visibility = if (hidden) View.VISIBLE else View.GONE
            more.setText(if (hidden) R.string.update_hide else R.string.update_more)
        }

        // The positive button gets a null listener here and its real one after show(), because
        // builder listeners dismiss the dialog on click and it must stay open to show download
        // progress.
        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton(R.string.update_now, null)
            .setNegativeButton(R.string.update_later) { d, _ -> d.dismiss() }
            .create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // getButton returns null before show(), hence this ordering and the safe calls.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Without install permission the user is sent to settings and the dialog stays open;
            // pressing the button again repeats the check.
            if (!canInstall()) {
                Toast.makeText(activity, R.string.update_allow_install, Toast.LENGTH_LONG).show()
                requestInstallPermission()
                return@setOnClickListener
            }
            // Both buttons are disabled during the download so it cannot be started twice or the
            // dialog closed mid-transfer.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            progress.visibility = View.VISIBLE
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setText(R.string.update_downloading)

            // The callback runs on the download thread, so UI changes are posted; on failure the
            // dialog returns to its initial state for a retry.
            downloadAndInstall(apkUrl, progress) { ok ->
                activity.runOnUiThread {
                    if (!ok) {
                        progress.visibility = View.GONE
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setText(R.string.update_now)
                        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                    } else {
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    private fun canInstall(): Boolean =
        activity.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission() {
        val uri = Uri.parse("package:${activity.packageName}")
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
        )
    }

    /**
     * Streams the APK into one fixed cache file, overwriting any earlier copy, then calls
     * done(true) after posting installApk, or done(false) on a non-2xx status or any exception.
     */
    private fun downloadAndInstall(apkUrl: String, progress: ProgressBar, done: (Boolean) -> Unit) {
        Thread {
            try {
                val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 20_000
                    readTimeout = 120_000
                    connect()
                }
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    done(false)
                    return@Thread
                }
                // contentLength is -1 when the server sends no length; the bar is then never
                // updated.
                val total = conn.contentLength
                val out = File(activity.cacheDir, "florenda-update.apk")
                conn.inputStream.use { input ->
                    out.outputStream().use { fos ->
                        val buf = ByteArray(16 * 1024)
                        var got = 0
                        while (true) {
                            val read = input.read(buf)
                            if (read == -1) break
                            fos.write(buf, 0, read)
                            got += read
                            if (total > 0) {
                                // Multiplying as Long avoids Int overflow on large files; e.g.
                                // 6,000,000 of 12,000,000 bytes gives 600,000,000 / 12,000,000 =
                                // 50.
                                val pct = (got * 100L / total).toInt()
                                // One UI update is posted for every chunk read, up to 16 KiB each.
                                activity.runOnUiThread {
                                    progress.isIndeterminate = false
                                    progress.max = 100
                                    progress.progress = pct
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
                activity.runOnUiThread { installApk(out) }
                // done(true) means the installer was requested, not that installation succeeded.
                done(true)
            } catch (e: Exception) {
                done(false)
            }
        }.start()
    }

    private fun installApk(file: File) {
        // getUriForFile needs a FileProvider with the authority packageName plus ".fileprovider"
        // whose paths cover cacheDir.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file
        )
        // The read grant lets the installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun fetchJson(url: String): JSONObject? {
        // Two attempts with an 800 ms pause before the second; a non-2xx status, a network error
        // or an unparsable body all move on to the next attempt.
        repeat(2) { attempt ->
            if (attempt == 1) Thread.sleep(800)
            try {
                // A timestamp query parameter, joined with ? or & depending on the URL, together
                // with the no-cache settings keeps a cached copy of the manifest from being
                // served.
                val sep = if ('?' in url) '&' else '?'
                val bust = System.currentTimeMillis()
                val reqUrl = "$url${sep}t=$bust"
                val conn = (URL(reqUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    instanceFollowRedirects = true
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "FlorendaApp-Updater")
                    connect()
                }
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    return@repeat
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                return JSONObject(text)
            } catch (e: Exception) {
                return@repeat
            }
        }
        // Reached only when both attempts failed.
        return null
    }
}
