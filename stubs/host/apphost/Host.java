/*
 * The host's part (stand-in for the device and the Android system around the app) when the app
 * runs under Robolectric: the content server on localhost, the player service bound as the system
 * binds it, started services delivered, and the main looper run while network calls finish.
 * Used by the start command (AppHost) and by the tests.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {

    public static final int PORT = 18473;

    private static ContentServer sServer;

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private Host() {
    }

    /**
     * Starts the content server once per JVM (stubs/content on localhost), then wires the player
     * service the way the system would bind it. Media files report the given duration.
     */
    public static Host start(int mediaDurationMs) {
        synchronized (Host.class) {
            if (sServer == null) {
                try {
                    sServer = ContentServer.start(PORT, new File("stubs/content"));
                } catch (BindException e) {
                    // already served by this JVM's other sandbox (another test configuration)
                } catch (IOException e) {
                    throw new IllegalStateException("content server did not start", e);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 50));
        Host host = new Host();
        host.service(StreamPlayerService.class);
        return host;
    }

    /** The service of that class, created on first use and reachable through bindService. */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> cls) {
        ServiceController<T> sc = (ServiceController<T>) mServices.get(cls.getName());
        if (sc == null) {
            sc = Robolectric.buildService(cls).create();
            mServices.put(cls.getName(), sc);
            Application app = RuntimeEnvironment.getApplication();
            IBinder binder = sc.get().onBind(null);
            // one binder serves every bind: a service that can't be bound leaves the player's
            if (binder != null)
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, cls), binder);
        }
        return sc;
    }

    /** Hands every intent passed to startService to its service's onStartCommand. */
    public void deliverStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the device would while waiting. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's package monitor service (used by the share button's chooser), which the
     * host's package manager lacks: registering a monitor is accepted and nothing is reported.
     * Listed under shadows in robolectric.properties.
     */
    @Implements(value = PackageMonitor.class, isInAndroidSdk = false)
    public static class PackageMonitorShadow {
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }
}
