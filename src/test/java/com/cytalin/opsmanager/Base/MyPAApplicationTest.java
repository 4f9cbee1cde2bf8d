/*
 * Crashes a background thread and checks that the application's uncaught-exception handler posts a
 * JSON report to the backend's crash endpoint, with the app key, exception class, message and
 * source file.
 */
package com.cytalin.opsmanager.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.cytalin.opsmanager.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPAApplicationTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        // Each test's application chains to the handler of the one before; keep only this one's.
        Field original = MyPAApplication.class.getDeclaredField("originalHandler");
        original.setAccessible(true);
        original.set(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionSendsJsonReportToCrashEndpoint() throws Exception {
        // nanoTime makes the message unique, so this report can be told apart from others the
        // backend holds.
        String marker = "crash-" + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        SecurityManager previous = System.getSecurityManager();
        // The handler ends with System.exit(1): refuse it so the test JVM lives on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
                // Only exit is refused; every other permission check passes, as super is not
                // called.
                if (p.getName().startsWith("exitVM")) throw new SecurityException("exit refused in test");
            }
        });
        try {
            crashing.start();
            // Waits up to 15 seconds, and the isAlive check below fails if the thread has not
            // ended by then.
            crashing.join(15000);
        } finally {
            // Restored in finally, so a failure cannot leave exits blocked for later tests.
            System.setSecurityManager(previous);
        }
        assertFalse(crashing.isAlive());
        JsonObject report = null;
        for (String r : Host.backend.crashReports()) {
            // If several reports carry the marker, the last one wins.
            if (r.contains(marker)) report = new JsonParser().parse(r).getAsJsonObject();
        }
        assertNotNull(report);
        assertEquals("Android PA", report.get("app_key").getAsString());
        assertEquals(IllegalStateException.class.getName(), report.get("error_type").getAsString());
        assertEquals(marker, report.get("message").getAsString());
        // The file is where the exception was thrown, in the lambda above.
        assertEquals("MyPAApplicationTest.java", report.get("file").getAsString());
    }
}
