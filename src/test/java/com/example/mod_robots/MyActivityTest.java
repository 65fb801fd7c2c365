/*
 * Drives MyActivity under Robolectric against a local HTTP server that answers on the port taken
 * from the map_url resource. The server serves bodies from the served map by request path. Results
 * arrive asynchronously, so tests poll for a toast or for a file under games/mods/ while idling
 * the main looper. Fake launcher packages, installed with chosen version codes, decide whether an
 * import intent is started and which launcher the run button picks. Import replies are fed back
 * through receiveResult to check the success and failure toasts.
 */
package com.example.mod_robots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import theendmod.minecraft.mcpe.R;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * Maps request path to response body. Tests fill it before clicking, and any path missing from
     * it gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private MyActivity activity;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Only the port of map_url is read, and the server binds to loopback, so the script and
        // texture URLs must also point at loopback on this same port for their requests to land
        // here.
        int port = Uri.parse(activity.getString(R.string.map_url)).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends headers with no body. The failed-download test relies on
                // this 404 reaching the downloader as a failure.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void mapIsUnpackedIntoWorldsWithoutEscapingEntries() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("robots/db/CURRENT"));
            out.write("db".getBytes());
            // This directory entry comes after a file inside it, so the test passes only if
            // robots/db/ is created for db/CURRENT without waiting for a directory entry.
            out.putNextEntry(new ZipEntry("robots/"));
            out.putNextEntry(new ZipEntry("robots/level.dat"));
            out.write("level".getBytes());
            // Unpacked under games/com.mojang/minecraftWorlds, this name would resolve to
            // games/com.mojang/escape.txt, which is the exact file the test asserts is absent.
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write("escape".getBytes());
        }
        served.put("/map.zip", zip.toByteArray());

        click(R.id.map);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        File games = new File(Environment.getExternalStorageDirectory(), "games/com.mojang");
        assertEquals("level", new String(Files.readAllBytes(new File(games, "minecraftWorlds/robots/level.dat").toPath())));
        assertEquals("db", new String(Files.readAllBytes(new File(games, "minecraftWorlds/robots/db/CURRENT").toPath())));
        assertFalse(new File(games, "escape.txt").exists());
        assertToast(R.string.loading_finished);
    }

    @Test
    public void failedMapDownloadIsReportedAndUnpacksNothing() throws Exception {
        // Nothing was put in served, so /map.zip gets a 404.
        click(R.id.map);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertToast(R.string.loading_failed);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds").exists());
    }

    @Test
    public void scriptIsSavedAndImportedIntoFreeLauncher() throws Exception {
        // Version 47 is the lowest that still gets an import; the next test shows that 46 gets
        // none.
        install(ModDownloader.pkg_free, 47);
        served.put("/robots.js", "ModPE.log('robots');".getBytes());

        File script = click(R.id.script, MyActivity.NAME + ".js");

        assertArrayEquals(served.get("/robots.js"), Files.readAllBytes(script.toPath()));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        assertEquals("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", started.intent.getAction());
        assertEquals(Uri.fromFile(script), started.intent.getData());
        assertEquals(new ComponentName(ModDownloader.pkg_free, "net.zhuoweizhang.mcpelauncher.api.ImportScriptActivity"),
                started.intent.getComponent());

        // Replying on the started intent routes through onActivityResult with request code 9999,
        // and RESULT_OK there means the success toast.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertToast(R.string.loading_finished);
    }

    @Test
    public void launcherBeforeVersion47GetsNoImport() throws Exception {
        install(ModDownloader.pkg_free, 46);
        served.put("/robots.js", "ModPE.log('robots');".getBytes());

        click(R.id.script, MyActivity.NAME + ".js");

        // The script file still appears under games/mods/, yet no import activity is started for
        // version 46.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void texturePackIsImportedIntoProLauncherAndRefusalReported() throws Exception {
        install(ModDownloader.pkg, 47);
        served.put("/robots.zip", "textures".getBytes());

        File pack = click(R.id.textures, MyActivity.NAME + ".zip");

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9998, started.requestCode);
        assertEquals(Uri.fromFile(pack), started.intent.getData());
        assertEquals(new ComponentName(ModDownloader.pkg, "net.zhuoweizhang.mcpelauncher.api.ImportTexturepackActivity"),
                started.intent.getComponent());

        // RESULT_CANCELED for request code 9998 takes the failure branch.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertToast(R.string.loading_failed);
    }

    @Test
    public void startButtonRunsProBeforeFreeLauncher() {
        // With no launcher package installed, run() returns false and the failure toast appears.
        click(R.id.run);
        assertToast(R.string.blocklauncher_failed);

        install(ModDownloader.pkg_free, 47);
        click(R.id.run);
        assertEquals(ModDownloader.cls_free, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once both packages are installed, the pro package is chosen over the free one, and its
        // intent must carry FLAG_ACTIVITY_NEW_TASK.
        install(ModDownloader.pkg, 47);
        click(R.id.run);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(ModDownloader.pkg, ModDownloader.cls), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
    }

    // Clicks a download button and waits until its file stands in games/mods/.
    private File click(int button, String fileName) throws InterruptedException {
        File file = new File(Environment.getExternalStorageDirectory(), "games/mods/" + fileName);
        click(button);
        waitFor(file::exists);
        return file;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about ten seconds. Each round sleeps and then runs
        // queued main-looper tasks, so posted toasts and callbacks take effect.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking again after the loop makes a timeout fail the test instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private void assertToast(int text) {
        // Only the most recent toast is compared, so earlier toasts in the same test do not affect
        // this check.
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }
}
