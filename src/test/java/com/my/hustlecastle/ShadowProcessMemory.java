/*
 * Tests enable it through @Config shadows. It replaces only getProcessMemoryInfo, and the other
 * ActivityManager calls keep Robolectric's own shadow. A test can set totalPssKb to fix the figure
 * it reads.
 */
package com.my.hustlecastle;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.function.IntSupplier;

/**
 * Robolectric gives no process memory: this shadow hands ActivityManager a total PSS in kB, by
 * default the JVM's memory in use.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    /**
     * Static and mutable, so a value one test sets stays in place for later tests in the same JVM;
     * the default is recomputed on every call.
     */
    static IntSupplier totalPssKb = () -> (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        // Only otherPss is set, so the total PSS equals it; the pids are ignored and exactly one
        // entry is always returned.
        info.otherPss = totalPssKb.getAsInt();
        return new Debug.MemoryInfo[]{info};
    }
}
