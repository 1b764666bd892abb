/*
 * Static helpers that each construct or invoke one Android platform API with the caller's
 * arguments passed through unchanged. Three take no arguments and do nothing.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.job.JobInfo;
import android.media.MediaCodec;
import android.net.Uri;

import androidx.work.impl.foreground.SystemForegroundService;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static void m() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static MediaCodec.CryptoInfo.Pattern m(int i, int i2) {
        // The first argument is the count of encrypted blocks and the second the count of skipped
        // blocks in each repeating pattern.
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        // Classes are looked up in the given dex path before the parent loader.
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        // The final argument is the foreground service type flags.
        systemForegroundService.startForeground(i, notification, i2);
    }
}
