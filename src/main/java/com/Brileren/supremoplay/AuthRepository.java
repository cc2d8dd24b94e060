package com.Brileren.supremoplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The signed-in account: the panel server chosen from the cloud's DNS list, the username and
 * password, the cloud session handed out at login and this device's id, all kept in
 * SharedPreferences. Written in Java so Kotlin callers can use both repo.server and
 * repo.getServer().
 */
public class AuthRepository {

    private static final String TAG = "AuthRepository";
    private static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_SERVER = "server";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CLOUD_SESSION = "cloud_session";
    private static final String KEY_DEVICE_ID = "device_id";

    /** Same cloud base as DnsServiceNative and ContinueWatchingService. */
    private static final String CLOUD_BASE_URL = "https://streaming.example/api";

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private final SharedPreferences prefs;

    public AuthRepository(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServer() {
        return prefs.getString(KEY_SERVER, null);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    public String getCloudSession() {
        return prefs.getString(KEY_CLOUD_SESSION, null);
    }

    /** Made on first use and kept, also across log-outs. */
    public String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Blocking: tries the cloud's active DNS entries in priority order (lowest first) and keeps the
     * first panel that reports the account authorised (auth 1) and Active. Then the cloud session
     * is requested; a failure there leaves the login valid but without cloud sync.
     */
    public boolean loginAuto(String username, String password) {
        List<DnsEntry> entries = new ArrayList<>();
        for (DnsEntry e : AuthBlocking.activeDns()) {
            if (e.getActive() && !e.getDomain().trim().isEmpty()) entries.add(e);
        }
        entries.sort(Comparator.comparingInt(DnsEntry::getPriority));
        if (entries.isEmpty()) {
            Log.w(TAG, "loginAuto: nenhum DNS ativo");
            return false;
        }

        for (DnsEntry entry : entries) {
            String server = trimSlash(entry.getDomain().trim());
            String url = server + "/player_api.php?username=" + username + "&password=" + password;
            try {
                retrofit2.Response<LoginResponse> response = AuthBlocking.login(buildApi(server), url);
                LoginResponse body = response.isSuccessful() ? response.body() : null;
                UserInfo info = body == null ? null : body.getUserInfo();
                if (info != null && isAuthorised(info.getAuth()) && "Active".equalsIgnoreCase(info.getStatus())) {
                    prefs.edit()
                            .putString(KEY_SERVER, server)
                            .putString(KEY_USERNAME, username)
                            .putString(KEY_PASSWORD, password)
                            .remove(KEY_CLOUD_SESSION)
                            .apply();
                    String session = requestCloudSession(username, password);
                    if (session != null) prefs.edit().putString(KEY_CLOUD_SESSION, session).apply();
                    Log.d(TAG, "loginAuto: conectado em " + entry.getName());
                    return true;
                }
                Log.w(TAG, "loginAuto: conta recusada em " + entry.getName());
            } catch (Exception e) {
                Log.w(TAG, "loginAuto: falha em " + entry.getName() + ": " + e.getMessage());
            }
        }
        return false;
    }

    /** Forgets server, account and cloud session; the device id stays. */
    public void clearCredentials() {
        prefs.edit()
                .remove(KEY_SERVER)
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .remove(KEY_CLOUD_SESSION)
                .apply();
    }

    /** The panel API for the kept server; every call passes its full URL. */
    public XtreamApi getApi() {
        String server = getServer();
        if (server == null || server.isEmpty()) throw new IllegalStateException("Nenhum servidor salvo");
        return buildApi(server);
    }

    private static XtreamApi buildApi(String server) {
        return new Retrofit.Builder()
                .baseUrl(server + "/")
                .client(HTTP)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(XtreamApi.class);
    }

    /** auth arrives as a number (1) or a string ("1"). */
    private static boolean isAuthorised(Object auth) {
        if (auth instanceof Number) return ((Number) auth).intValue() == 1;
        if (auth instanceof String) return ((String) auth).trim().equals("1");
        if (auth instanceof Boolean) return (Boolean) auth;
        return false;
    }

    /** session.php: {"ok":true,"session":"..."} for this account and device, else null. */
    private String requestCloudSession(String username, String password) {
        FormBody form = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("device_id", getDeviceId())
                .build();
        Request request = new Request.Builder().url(CLOUD_BASE_URL + "/session.php").post(form).build();
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            if (!json.has("ok") || !json.get("ok").getAsBoolean() || !json.has("session")) return null;
            String session = json.get("session").getAsString();
            return session.isEmpty() ? null : session;
        } catch (Exception e) {
            Log.w(TAG, "requestCloudSession: " + e.getMessage());
            return null;
        }
    }

    private static String trimSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
