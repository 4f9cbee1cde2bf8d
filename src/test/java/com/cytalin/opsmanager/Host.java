/*
 * Resets process-wide state so each Robolectric test starts the app as a freshly launched process
 * would. It also gives tests a shared BackendStub, a login helper and a looper wait. start must
 * run first in each test's setup: it starts the backend once per JVM on the port from the
 * opsmanager.server property, clears singleton and throttle statics by reflection, marks the app
 * as its main process and creates the manifest's content providers. signIn and the tests' log
 * checks use backend, so they work only after start.
 */
package com.cytalin.opsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import opsbackend.BackendStub;

/**
 * Plays the host's part under Robolectric, as a device would for a freshly started process: the backend
 * stand-in where opsmanager.server points, the manifest's content providers, and app statics
 * as a new process has them.
 */
public final class Host {
    /**
     * Null until the first start, then shared by every test in the JVM, so its logs accumulate;
     * tests record logs().size() at setup and read only the entries after it.
     */
    public static BackendStub backend;

    static {
        // Retrofit calls back on the main looper only when it sees Android's VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private Host() {}

    public static void start() throws Exception {
        if (backend == null) {
            // The pom points opsmanager.server at a free loopback port before the app's classes load.
            backend = BackendStub.start(new java.net.URL(System.getProperty("opsmanager.server")).getPort());
        }
        // Cleared so the new application runs its androidx.startup initializers again instead of
        // finding the previous test's instance.
        setStatic(androidx.startup.AppInitializer.class, "sInstance", null);
        // Both WorkManager singletons are cleared so WorkManager is set up again for this test's
        // application.
        setStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDelegatedInstance", null);
        setStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDefaultInstance", null);
        FirebaseApp.clearInstancesForTest();
        // ApiHandler is rebuilt on next use, and the DataLoader busy flags and last-run times go
        // back to false and 0, so no earlier test's load or sync carries over.
        setStatic(ApiHandler.class, "instance", null);
        setStatic(DataLoader.class, "loadDataInProgress", false);
        setStatic(DataLoader.class, "lastLoadDataMs", 0L);
        setStatic(DataLoader.class, "teamSyncInProgress", false);
        setStatic(DataLoader.class, "lastTeamSyncMs", 0L);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName(); // as on a device: the main process
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        // Sorted by descending initOrder, the order in which Android creates a process's
        // providers, so a provider that others rely on exists first.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo p : providers) {
            // Each provider is created with its manifest ProviderInfo, so its authority and
            // meta-data, such as FileProvider's paths, apply.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** Signs in at the stand-in as the app's login does and stores the session where the app keeps it. */
    public static String signIn(String email, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.url() + "api/v1/login").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        // The credentials are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        c.getOutputStream().write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getBytes());
        // getInputStream throws on an error status, so a refused login fails the calling test
        // instead of storing a token.
        String token = new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(c.getInputStream()))
                .getAsJsonObject().get("token").getAsString();
        // commit writes synchronously, so an activity built right after this sees the token.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_token", 0).edit().putString("token", token).commit();
        return token;
    }

    /** Runs the main looper until the condition holds, as the device's main thread would meanwhile. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10-second wall-clock budget: each round drains the main looper, checks the condition,
        // then sleeps 20 ms so background threads such as network calls can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /**
     * Works on private static fields; primitive fields take boxed values, e.g. false or 0L.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
