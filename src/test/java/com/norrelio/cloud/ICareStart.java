package com.norrelio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norrelio.cloudserver.CloudServer;
import com.norrelio.console.SignageService;
import com.norrelio.device.DeviceHost;
import com.norrelio.utility.ReflectionUtil;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start under Robolectric, doing the host's part: the player's system properties, the
 * stand-ins, the app pointed at the cloud stand-in, iCareActivity launched, the services the app
 * starts run, the main looper turning, the screen's status printed, and the pairing code the screen
 * shows entered into the cloud stand-in as its operator would.
 * mvn -q test -Dtest=ICareStart [-Dicare.limit=SECONDS]
 */
@RunWith(RobolectricTestRunner.class)
public class ICareStart {
    public static final String PLAYER_ID = "player-0001";
    private static final Pattern CODE = Pattern.compile("\"pairing_code\":\"(\\w+)\"");

    @Test
    public void start() throws Exception {
        playerProperties();
        DeviceHost.start();
        SignageService.register(RuntimeEnvironment.getApplication());
        CloudServer cloud = startCloud();
        try {
            run(cloud, Long.getLong("icare.limit", 300), System.out, null).finish();
        } finally {
            cloud.stop();
            DeviceHost.stop();
        }
    }

    /** The player's system properties. */
    public static void playerProperties() {
        ReflectionUtil.setSystemProperty("ro.adapi.family", "RK3288-ADAPI");
        ReflectionUtil.setSystemProperty("ro.adapi.playerId", PLAYER_ID);
        ReflectionUtil.setSystemProperty("ro.adapi.modelName", "XMP-7300");
        ReflectionUtil.setSystemProperty("ro.adapi.firmwareVersion", "1.0.0");
        ReflectionUtil.setSystemProperty("persist.sys.icare.enabled", "true");
    }

    /** Starts the cloud stand-in and points the app at it through its custom host settings. */
    public static CloudServer startCloud() throws Exception {
        CloudServer cloud = new CloudServer();
        iCareCloudApiBase.saveCustomHostSettings(RuntimeEnvironment.getApplication(), "localhost", cloud.port(), "http", cloud.url());
        return cloud;
    }

    /** One run of the app: the screen and the services it started. */
    public static class Run {
        public final ActivityController<iCareActivity> screen;
        public final List<String> texts = new ArrayList<>();
        public ServiceController<iCareService> service;

        Run(ActivityController<iCareActivity> screen) {
            this.screen = screen;
        }

        /** Runs the services the app started or stopped since the last call. */
        public void runServices() {
            ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
            for (Intent i; (i = app.getNextStartedService()) != null; ) {
                if (!iCareService.class.getName().equals(i.getComponent().getClassName()))
                    continue;
                if (service == null)
                    service = Robolectric.buildService(iCareService.class, i).create();
                service.withIntent(i).startCommand(0, 1);
            }
            for (Intent i; (i = app.getNextStoppedService()) != null; ) {
                if (service != null && iCareService.class.getName().equals(i.getComponent().getClassName()))
                    service.destroy();
                service = null;
            }
        }

        public String text() {
            return ((TextView) screen.get().findViewById(R.id.textView)).getText().toString();
        }

        /** Turns the main looper and runs the services for the given time. */
        public void turn(long ms) throws InterruptedException {
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                runServices();
                Thread.sleep(50);
            }
        }

        public void finish() throws InterruptedException {
            screen.pause().stop().destroy();
            turn(100);
            if (service != null)
                service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Launches iCareActivity and runs the app until the screen reads "service connected" or
     * limitSec passes, printing each status text; onChange sees each new text.
     */
    public static Run run(CloudServer cloud, long limitSec, PrintStream out, Consumer<String> onChange) throws Exception {
        long start = System.currentTimeMillis();
        Run run = new Run(Robolectric.buildActivity(iCareActivity.class).setup());
        Set<String> entered = new HashSet<>();
        String last = run.text();
        while (System.currentTimeMillis() - start < limitSec * 1000) {
            run.turn(100);
            String text = run.text();
            if (text.equals(last))
                continue;
            last = text;
            run.texts.add(text);
            out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, text.replace('\n', ' '));
            if (onChange != null)
                onChange.accept(text);
            Matcher m = CODE.matcher(text);
            if (m.find() && entered.add(m.group(1)))
                out.println("operator enters pairing code " + m.group(1) + ": " + cloud.confirmPairingCode(m.group(1)));
            if (text.contains("service connected"))
                return run;
        }
        out.println("time limit of " + limitSec + " s reached");
        return run;
    }
}
