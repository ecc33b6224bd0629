/*
 * Checks a remote JSON manifest for a newer build of this app, records each step in a private
 * preferences file, and downloads, verifies and hands a new APK to Android's package installer.
 * checkIfDue and checkAsync run network work on one background thread and post results back to the
 * main thread, where the UI is refreshed and a dialog, toast or update is started. startUpdate
 * downloads the APK and checks its size, SHA-256 and signing certificates, then either launches
 * the installer or, if install permission is missing, keeps the file path in pending_apk so
 * onResume can finish once the user returns from settings. status and history read the stored
 * state back for display, and status also resets a stale install state once the installed version
 * code has caught up.
 */
package nl.telrolor.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor prevents instances, and all state lives in the
 * preferences file, not in fields.
 */
final class CustomerUpdateManager {
    private static final String PREFS = "hive_customer_updates";
    /**
     * Three hours: 3 * 60 * 60 * 1000 = 10,800,000 ms between automatic checks.
     */
    private static final long CHECK_INTERVAL_MS = 3 * 60 * 60 * 1000L;
    /**
     * Both URLs can be replaced through JVM system properties; otherwise the built-in defaults are
     * used.
     */
    private static final String MANIFEST_URL = System.getProperty("hive.update.manifest",
            "https://downloads.example/downloads/customer-latest.json");
    private static final String DEFAULT_HISTORY_URL = System.getProperty("hive.update.history",
            "https://downloads.example/downloads/customer-history.json");
    /**
     * A single worker thread, so manifest checks and APK downloads run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Toasts, dialogs and activity calls must run on the main thread, so background results are
     * posted through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CustomerUpdateManager() {}

    /**
     * Gated on last_check, which is written after both successful and failed checks, so a failure
     * also waits the full interval; a never-set value of 0 makes the first call always check.
     */
    static void checkIfDue(Activity activity) {
        long last = prefs(activity).getLong("last_check", 0L);
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return;
        checkAsync(activity, false);
    }

    /**
     * Defaults to true, so automatic download is on until the user turns it off.
     */
    static boolean autoUpdateEnabled(Context context) {
        return prefs(context).getBoolean("auto_update", true);
    }

    static void setAutoUpdateEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("auto_update", enabled).apply();
    }

    /**
     * Status is written and the UI refreshed before the background work starts, so the screen
     * shows the "controleren" state at once; showFeedback only controls whether toasts appear when
     * no update is installed.
     */
    static void checkAsync(Activity activity, boolean showFeedback) {
        prefs(activity).edit()
                .putLong("last_check_attempt", System.currentTimeMillis())
                .putString("last_result", "controleren")
                .apply();
        notifyUi(activity);
        IO.execute(() -> {
            try {
                JSONObject manifest = fetchManifest();
                // A missing versionCode reads as 0, which is never above the installed code, so
                // the result is treated as up to date.
                int latestCode = manifest.optInt("versionCode", 0);
                int currentCode = currentVersionCode(activity);
                String latestName = manifest.optString("versionName", "—");
                // History is fetched on every check; if it fails, the exception skips the success
                // write below, so nothing about the newest version is stored.
                JSONArray history = fetchHistory(manifest.optString("historyUrl", DEFAULT_HISTORY_URL));
                prefs(activity).edit()
                        .putLong("last_check", System.currentTimeMillis())
                        .putString("latest_version", latestName)
                        .putInt("latest_code", latestCode)
                        .putString("history_json", history.toString())
                        .putString("last_result", latestCode > currentCode
                                ? "update_beschikbaar" : "bijgewerkt")
                        .apply();
                MAIN.post(() -> {
                    notifyUi(activity);
                    // Equal or lower codes both count as up to date.
                    if (latestCode <= currentCode) {
                        if (showFeedback) Toast.makeText(activity,
                                "HIVE AI is bijgewerkt. Nieuwste versie: " + latestName,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // With auto-update on the dialog is skipped and the download starts straight
                    // away.
                    if (autoUpdateEnabled(activity)) startUpdate(activity, manifest);
                    else showUpdateDialog(activity, manifest);
                });
            } catch (Exception ignored) {
                // last_check is also set on failure, so checkIfDue will not retry until the
                // interval has passed.
                prefs(activity).edit()
                        .putLong("last_check", System.currentTimeMillis())
                        .putString("last_result", "controle_mislukt")
                        .apply();
                MAIN.post(() -> {
                    notifyUi(activity);
                    if (showFeedback) {
                        Toast.makeText(activity,
                                "Updatecontrole kon niet worden uitgevoerd.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Builds a display snapshot from preferences and the installed package; any exception is
     * swallowed and the fields filled so far are returned.
     */
    static JSONObject status(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("currentVersion", currentVersionName(context));
            out.put("currentCode", currentVersionCode(context));
            out.put("latestVersion",
                    prefs(context).getString("latest_version", "—"));
            out.put("latestCode",
                    prefs(context).getInt("latest_code", 0));
            out.put("lastCheck",
                    prefs(context).getLong("last_check", 0L));
            out.put("lastAttempt",
                    prefs(context).getLong("last_check_attempt", 0L));
            String result = prefs(context).getString("last_result", "nog_niet_gecontroleerd");
            int latestCode = prefs(context).getInt("latest_code", 0);
            // Example: latest_code 42, installed code 42, result klaar_voor_installatie, so the
            // update has been installed and the result becomes bijgewerkt. The latestCode > 0
            // guard keeps a never-checked state from being rewritten.
            if (latestCode > 0
                    && currentVersionCode(context) >= latestCode
                    && ("installatie_klaar".equals(result)
                    || "klaar_voor_installatie".equals(result)
                    || "update_beschikbaar".equals(result))) {
                result = "bijgewerkt";
                // This is a write side effect of reading status: the leftover pending entries are
                // cleared so onResume will not offer the old APK again.
                prefs(context).edit()
                        .putString("last_result", result)
                        .remove("pending_apk")
                        .remove("pending_meta")
                        .apply();
            }
            out.put("result", result);
            out.put("autoUpdate", autoUpdateEnabled(context));
        } catch (Exception ignored) {}
        return out;
    }

    static JSONArray history(Context context) {
        try {
            // Stored text that is not a valid JSON array falls back to an empty array.
            return new JSONArray(prefs(context).getString("history_json", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /** Starts Android's install screen after the customer returns from permission settings. */
    static void onResume(Activity activity) {
        // pending_apk stays set only when a verified download was waiting for install permission.
        String path = prefs(activity).getString("pending_apk", "");
        if (path.isEmpty()) return;
        // Permission still missing: keep the pending entries so the next resume tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) return;
        File apk = new File(path);
        // Pending entries are removed before launching so the installer opens only once; if the
        // cached file is gone, they are still cleared and nothing else happens.
        prefs(activity).edit().remove("pending_apk").remove("pending_meta").apply();
        if (apk.exists()) {
            prefs(activity).edit().putString("last_result", "installatie_klaar").apply();
            notifyUi(activity);
            launchInstaller(activity, apk);
        }
    }

    private static void notifyUi(Activity activity) {
        // Only MainActivity receives status callbacks, and any error thrown by its handler is
        // swallowed.
        if (activity instanceof MainActivity) {
            try { ((MainActivity) activity).onUpdateStatusChanged(); } catch (Exception ignored) {}
        }
    }

    private static void showUpdateDialog(Activity activity, JSONObject manifest) {
        // A dialog cannot be shown on a finishing activity, so the offer is dropped; the stored
        // result still says update_beschikbaar.
        if (activity.isFinishing()) return;
        String latest = manifest.optString("versionName", "nieuw");
        new AlertDialog.Builder(activity)
                .setTitle("HIVE AI update " + latest)
                .setMessage("Er is een nieuwe stabiele versie beschikbaar. HIVE controleert SHA-256 en de HIVE-ondertekening voordat Android de installatie bevestigt.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Download en update", (d, w) -> startUpdate(activity, manifest))
                .show();
    }

    /**
     * Called on the main thread, either directly from checkAsync or from the dialog button; the
     * manifest is kept in pending_meta while the download runs.
     */
    private static void startUpdate(Activity activity, JSONObject manifest) {
        prefs(activity).edit()
                .putString("last_result", "downloaden")
                .putString("pending_meta", manifest.toString())
                .apply();
        notifyUi(activity);
        if (!activity.isFinishing()) Toast.makeText(activity,
                "HIVE-update automatisch downloaden en controleren…",
                Toast.LENGTH_LONG).show();
        IO.execute(() -> {
            try {
                // Throws on any failed download or check, which sends control to the catch below
                // with the file already deleted.
                File apk = downloadAndVerify(activity, manifest);
                prefs(activity).edit()
                        .putString("pending_apk", apk.getAbsolutePath())
                        .putString("last_result", "klaar_voor_installatie")
                        .apply();
                MAIN.post(() -> {
                    notifyUi(activity);
                    // The install permission is checked on the main thread after the download, so
                    // a verified APK is never thrown away just because permission is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && !activity.getPackageManager().canRequestPackageInstalls()) {
                        requestInstallPermission(activity);
                    } else {
                        // Entries are cleared before launching, just as in onResume, so the same
                        // APK is not launched twice.
                        prefs(activity).edit()
                                .remove("pending_apk")
                                .remove("pending_meta")
                                .putString("last_result", "installatie_klaar")
                                .apply();
                        notifyUi(activity);
                        launchInstaller(activity, apk);
                    }
                });
            } catch (Exception e) {
                // Only pending_apk is removed here, and the result becomes update_mislukt.
                prefs(activity).edit()
                        .remove("pending_apk")
                        .putString("last_result", "update_mislukt")
                        .apply();
                MAIN.post(() -> {
                    notifyUi(activity);
                    Toast.makeText(activity,
                            "De HIVE-update kon niet veilig worden voorbereid.",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Opens the per-app unknown-sources settings page; when the user comes back, onResume finds
     * pending_apk and launches the installer.
     */
    private static void requestInstallPermission(Activity activity) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Automatische HIVE-updates toestaan")
                .setMessage("De update is al veilig gedownload en gecontroleerd. Geef Android één keer toestemming voor installaties vanuit HIVE AI. Daarna opent HIVE automatisch het Android-installatiescherm wanneer een nieuwe versie klaarstaat.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Toestaan", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {
                        Toast.makeText(activity,
                                "Open Android-instellingen en sta installatie door HIVE AI toe.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * A manifest without a top-level packageName can give it under android.package; the value is
     * written back into the manifest, and anything other than the expected package throws, which
     * checkAsync records as controle_mislukt.
     */
    private static JSONObject fetchManifest() throws Exception {
        JSONObject manifest = fetchJsonObject(MANIFEST_URL);
        String packageName = manifest.optString("packageName", "");
        if (packageName.isEmpty()) {
            JSONObject android = manifest.optJSONObject("android");
            packageName = android == null ? "" : android.optString("package", "");
            manifest.put("packageName", packageName);
        }
        if (!"nl.telrolor.customer".equals(packageName)) {
            throw new SecurityException("package_mismatch");
        }
        return manifest;
    }

    private static JSONArray fetchHistory(String url) throws Exception {
        // An empty or null URL falls back to the default, and a response without an items array
        // yields an empty array.
        String endpoint = url == null || url.isEmpty() ? DEFAULT_HISTORY_URL : url;
        JSONObject object = fetchJsonObject(endpoint);
        JSONArray items = object.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    private static JSONObject fetchJsonObject(String raw) throws Exception {
        // Appends a timestamp parameter to bypass caches, using & when the URL already has a
        // query, e.g. "a.json" becomes "a.json?t=<millis>" and "a.json?x=1" becomes
        // "a.json?x=1&t=<millis>".
        String suffix = raw.contains("?") ? "&" : "?";
        URL url = new URL(raw + suffix + "t=" + System.currentTimeMillis());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        int code = conn.getResponseCode();
        // Any non-2xx status throws, e.g. a 404 becomes IOException("http_404").
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("http_" + code);
        }
        String body = readAll(conn.getInputStream());
        conn.disconnect();
        return new JSONObject(body);
    }

    /**
     * Top-level apkUrl and sha256 win and the android object fills only the missing ones, while
     * bytes is read only from the top level. A SHA-256 hex digest is 64 characters, so any other
     * length is rejected before downloading.
     */
    private static File downloadAndVerify(Context context, JSONObject manifest) throws Exception {
        JSONObject androidObj = manifest.optJSONObject("android");
        String url = manifest.optString("apkUrl", "");
        String expectedSha = manifest.optString("sha256", "");
        long expectedBytes = manifest.optLong("bytes", 0L);
        if (androidObj != null) {
            if (url.isEmpty()) url = androidObj.optString("url", "");
            if (expectedSha.isEmpty()) expectedSha = androidObj.optString("sha256", "");
        }
        if (url.isEmpty() || expectedSha.length() != 64) throw new SecurityException("manifest_invalid");
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("update_cache_failed");
        // The version name is sanitised for use as a file name, e.g. "1.2 beta/3" gives
        // HIVE-AI-1.2_beta_3.apk; an existing file with the same name is overwritten.
        File apk = new File(dir, "HIVE-AI-" + manifest.optString("versionName", "update")
                .replaceAll("[^A-Za-z0-9._-]", "_") + ".apk");
        String suffix = url.contains("?") ? "&" : "?";
        URL apkUrl = new URL(url + suffix + "t=" + System.currentTimeMillis());
        HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
        conn.setConnectTimeout(12_000);
        // A long read timeout allows for slow APK transfers, unlike the 15 s used for JSON.
        conn.setReadTimeout(120_000);
        conn.setUseCaches(false);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("apk_http_" + code);
        }
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            conn.disconnect();
        }
        // A bytes value of 0 or missing skips the size check; otherwise the cheap length check
        // runs before hashing.
        if (expectedBytes > 0 && apk.length() != expectedBytes) {
            apk.delete();
            throw new SecurityException("size_mismatch");
        }
        // equalsIgnoreCase because sha256 returns lowercase hex while the manifest may use
        // uppercase.
        if (!expectedSha.equalsIgnoreCase(sha256(apk))) {
            apk.delete();
            throw new SecurityException("sha_mismatch");
        }
        // Runs last, after the content is known to match, and deletes the file if the signing
        // certificates differ from the installed app's.
        if (!sameSigner(context, apk)) {
            apk.delete();
            throw new SecurityException("signer_mismatch");
        }
        return apk;
    }

    private static void launchInstaller(Activity activity, File apk) {
        try {
            // The authority is packageName + ".fileprovider"; if no such provider covers the cache
            // path, getUriForFile throws and the toast is shown instead.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the file through the content URI without broader file
            // access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity,
                    "Android kon het updatevenster niet openen.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android P on, the current APK content signers are compared; older versions use the
     * signatures field. The digest strings are compared in list order, so both must list the same
     * certificates in the same order.
     */
    private static boolean sameSigner(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo current = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo next = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (next == null || next.signingInfo == null || current.signingInfo == null) {
                return false;
            }
            return signerDigest(current.signingInfo.getApkContentsSigners())
                    .equals(signerDigest(next.signingInfo.getApkContentsSigners()));
        }
        PackageInfo current = pm.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo next = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        return next != null
                && signerDigest(current.signatures).equals(signerDigest(next.signatures));
    }

    /**
     * Hashes each certificate with SHA-256 and joins them as lowercase hex, each followed by ':',
     * e.g. two signers give "<64 hex>:<64 hex>:"; a null or empty array gives "".
     */
    @SuppressWarnings("deprecation")
    private static String signerDigest(Signature[] signatures) throws Exception {
        if (signatures == null || signatures.length == 0) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder out = new StringBuilder();
        for (Signature signature : signatures) {
            byte[] item = digest.digest(signature.toByteArray());
            for (byte b : item) out.append(String.format(Locale.US, "%02x", b & 0xff));
            out.append(':');
        }
        return out.toString();
    }

    /**
     * Streams the file in 32 KB chunks and returns the 64-character lowercase hex digest.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    private static int currentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is capped at Integer.MAX_VALUE so the cast cannot wrap to
                // a negative value.
                return (int) Math.min(Integer.MAX_VALUE, info.getLongVersionCode());
            }
            return info.versionCode;
        } catch (Exception ignored) {
            // Lookup failure reports 0, so any published versionCode above 0 then looks newer.
            return 0;
        }
    }

    private static String currentVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Lines are joined without separators; for JSON this only removes whitespace between tokens.
     */
    private static String readAll(InputStream input) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    private static SharedPreferences prefs(Context context) {
        // Every key used here lives in this one private file, shared by the main thread and the
        // background thread.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
