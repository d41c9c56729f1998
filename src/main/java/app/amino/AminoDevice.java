/*
 * Adapts a device-control interface to a local HTTP service at localhost port 8090 under /api/v2.
 * The MAC address and serial number queries run synchronously on the caller's thread and cache the
 * parsed value in fields, which the main thread reads instead. Reboot, screen, mute, screenshot
 * and (from API 26) install commands are each handed to a new single-thread executor, so the
 * caller returns at once. Every request goes through getFromApi, postToApi or putToApi. These
 * share one OkHttp client and turn a non-success status into an exception, which the callers log
 * rather than rethrow.
 */
package app.amino;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import p6.BaseDevice;

import uk.org.xibo.log.Log;
import uk.org.xibo.xmds.HttpClients;

public final class AminoDevice extends BaseDevice {
    public final Context context;
    public final OkHttpClient httpClient;
    /**
     * Holds the last value fetched off the main thread. It stays null until a background call
     * succeeds and is left unchanged when a later fetch fails; the same holds for macAddress.
     */
    public String serialNumber;
    public String macAddress;

    public AminoDevice(Context context) {
        super(context, 10);
        this.context = context;
        // Built from the shared client, so it keeps that client's other settings but gets a
        // 2-second connect timeout, making a stopped local service fail fast.
        this.httpClient = HttpClients.sharedClient.newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public final String getMacAddress() {
        // The local device API must not be called from the main thread, so return the cached value there
        if (Looper.getMainLooper().isCurrentThread()) {
            return this.macAddress;
        }

        try {
            // Blocks the calling thread for the round trip; a non-JSON body or a missing key
            // throws and is caught below.
            String json = getFromApi("/device/macAddress");
            JSONObject jsonObject = new JSONObject(json);
            this.macAddress = jsonObject.getString("macAddress");
            return macAddress;
        } catch (Exception e) {
            Log.withTag("Amino").error("getMacAddress: %s", e.getMessage());
        }

        // Reached only after a failure, so a background caller gets null even when an earlier
        // fetch cached a value.
        return null;
    }

    @Override
    public final String getSerialNumber() {
        // The local device API must not be called from the main thread, so return the cached value there
        if (Looper.getMainLooper().isCurrentThread()) {
            return this.serialNumber;
        }

        try {
            String json = getFromApi("/device/serialNumber");
            JSONObject jsonObject = new JSONObject(json);
            this.serialNumber = jsonObject.getString("serialNumber");
            return serialNumber;
        } catch (Exception e) {
            Log.withTag("Amino").error("getSerialNumber: %s", e.getMessage());
        }

        return null;
    }

    @Override
    public final void installApk(final File file, boolean forcePrivileged) throws Exception {
        Log.withTag("Amino").info("installApk: %s", file.getName());
        // Below API 26 installation is left to the superclass, which may throw to the caller; from
        // 26 on, failures are only logged and the method returns before the request is sent.
        if (Build.VERSION.SDK_INT < 26) {
            super.installApk(file, forcePrivileged);
            return;
        }

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("packageName", context.getPackageName());
                    // The file path is appended to the query string as it is, and the body names
                    // this app's own package.
                    putToApi("/app/installPackage?fileUri=" + file.getPath(), json);
                } catch (Exception e) {
                    Log.withTag("Amino").error("installApk: %s", e.getMessage());
                }
            }
        });
        // shutdown accepts no further tasks but lets the queued one finish, after which the worker
        // thread ends instead of idling.
        executor.shutdown();
    }

    @Override
    public final void reboot() {
        Log.withTag("Amino").info("reboot");
        // Each command gets its own executor, so two quick calls such as screenOff then screenOn
        // run in parallel and may reach the service in either order.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postToApi("/device/reboot");
                } catch (Exception e) {
                    Log.withTag("Amino").error("reboot: %s", e.getMessage());
                }
            }
        });
        executor.shutdown();
    }

    @Override
    public final void screenOff() {
        Log.withTag("Amino").info("screenOff");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postToApi("/device/screenOff");
                } catch (Exception e) {
                    Log.withTag("Amino").error("screenOff: %s", e.getMessage());
                }
            }
        });
        executor.shutdown();
    }

    @Override
    public final void screenOn() {
        Log.withTag("Amino").info("screenOn");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postToApi("/device/screenOn");
                } catch (Exception e) {
                    Log.withTag("Amino").error("screenOn: %s", e.getMessage());
                }
            }
        });
        executor.shutdown();
    }

    @Override
    public final void setMute(boolean isMuted) {
        Log.withTag("Amino").info("setMute");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For isMuted true the body is {"mute": true }.
                    putToApi("/device/mute", new JSONObject("{\"mute\": " + (isMuted ? "true" : "false") + " }"));
                } catch (Exception e) {
                    Log.withTag("Amino").error("setMute: %s", e.getMessage());
                }
            }
        });
        executor.shutdown();
    }

    @Override
    public final boolean takeScreenshot() {
        Log.withTag("Amino").info("takeScreenshot");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postToApi("/device/takeSnapshot");
                } catch (Exception e) {
                    Log.withTag("Amino").error("takeScreenshot: %s", e.getMessage());
                }
            }
        });
        executor.shutdown();

        // Returned as soon as the request is queued, so it does not reflect whether the snapshot
        // succeeded.
        return true;
    }

    public final String getFromApi(String path) throws Exception {
        Request request = new Request.Builder()
                .url(new URL("http://localhost:8090/api/v2" + path))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            final int statusCode = response.code();
            // The body is read before the status check, and a missing body becomes an empty
            // string, which the JSONObject parsing in the callers rejects.
            final String body = (response.body() != null) ? response.body().string() : "";

            if (!response.isSuccessful()) {
                // Any status outside 200 to 299 throws; try-with-resources still closes the
                // response.
                throw new Exception("Unable to connect to Amino EELM, status code = " + statusCode);
            }

            return body;
        }
    }

    public final void postToApi(String path) throws Exception {
        // The POST carries an empty byte array because OkHttp requires a request body for this
        // method.
        Request request = new Request.Builder()
                .url(new URL("http://localhost:8090/api/v2" + path))
                .post(RequestBody.create(new byte[0]))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            final int statusCode = response.code();

            // The reply is read and discarded; only the status matters to callers.
            if (response.body() != null) {
                response.body().string();
            }

            if (!response.isSuccessful()) {
                throw new Exception("Unable to connect to Amino EELM, status code = " + statusCode);
            }
        }
    }

    /**
     * Uses the same request and status handling as postToApi, but sends a PUT whose body is the
     * JSON object's text with content type application/json.
     */
    public final void putToApi(String path, JSONObject json) throws Exception {
        Request request = new Request.Builder()
                .url(new URL("http://localhost:8090/api/v2" + path))
                .put(RequestBody.create(json.toString(), MediaType.parse("application/json")))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            final int statusCode = response.code();

            if (response.body() != null) {
                response.body().string();
            }

            if (!response.isSuccessful()) {
                throw new Exception("Unable to connect to Amino EELM, status code = " + statusCode);
            }
        }
    }
}
