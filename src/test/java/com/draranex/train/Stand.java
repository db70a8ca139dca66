/*
 * Starts one ApiServer per JVM on a free port and publishes its base URL as the api.base.url
 * system property. It also clears FileProvider's static root cache between Robolectric tests, and
 * drives the main looper until a condition holds. server() must run before anything reads that
 * property, because later calls only return the instance already made.
 */
package com.draranex.train;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/**
 * Test helper: one stand-in API server for the JVM, with ApiClient pointed at it, and a wait that
 * keeps running the main looper until the app's background work has answered.
 */
public final class Stand {
    /**
     * Shared by every test in the JVM and created lazily under the class lock.
     */
    private static ApiServer server;

    private Stand() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                // Port 0 lets the operating system pick a free port.
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("api.base.url", server.baseUrl());
        }
        return server;
    }

    /**
     * Empties FileProvider's static map of roots: it keeps the first test's data folder, and each
     * Robolectric test has another one.
     */
    public static void resetFileProvider() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, so the real sleeps below count toward it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the looper clock 10 ms so posted and delayed main-thread callbacks run, and
            // the sleep then gives other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
