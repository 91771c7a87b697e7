/*
 * Tests game downloads through DownloadService, the forced-update flow and the dimens generator
 * tool. XYSDK.downloadGame asks the server about a game and starts the service with an intent.
 * Robolectric does not run started services, so handed() takes that intent from the Activity's
 * shadow and download() passes it to onStartCommand directly. Results are read from the service's
 * broadcasts that listen() collects, from the DBExcutor table that keeps unfinished tasks, from
 * the server's log of file requests and from the install intent. Server game entries get a
 * "dropafter" or "url" property to cut a transfer short or to make the file missing.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.lorretra.xysdk.download.DBExcutor;
import com.lorretra.xysdk.download.DownloadService;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.ui.view.ForceUpdateProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Game download, forced update, dimens tool. */
public class DownloadTest extends SdkTestBase {
    /**
     * Broadcasts and install intents are seen on the application, not on the game Activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and read inside waitFor; a copy-on-write list can
     * be read while entries are added. Each entry is the action plus the packageName extra, for
     * example "download_success com.example.xianxia".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void listen() {
        // Only the three download actions are collected. The receiver is not exported because the
        // broadcasts come from inside the app.
        IntentFilter filter = new IntentFilter("download_success");
        filter.addAction("download_fail");
        filter.addAction("download_progress");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction() + " " + intent.getStringExtra("packageName"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private JsonObject game(String orgId) {
        // Returns the server's own entry for this orgid so a test can change it in place. It
        // throws NoSuchElementException when no game matches.
        return server.data.getAsJsonArray("games").asList().stream().map(g -> g.getAsJsonObject())
                .filter(g -> g.get("orgid").getAsString().equals(orgId)).findFirst().get();
    }

    /** XYSDK.downloadGame, then what the system does: hand the service the intent the SDK started. */
    private void download(DownloadService service, String orgId) {
        service.onStartCommand(handed(orgId), 0, 1);
    }

    private Intent handed(String orgId) {
        XYSDK.downloadGame(orgId);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(game).getNextStartedService();
            // Other started services, such as the one init starts, are skipped, and polling goes
            // on until an intent with the download start action shows up.
            if (next != null && "com.lorretra.xysdk.startdownload".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private byte[] serverFile(String orgId) throws Exception {
        // Fetches the whole file straight from the server so the installed copy can be compared
        // byte for byte.
        try (var in = new URL(server.url() + "/download/game?orgid=" + orgId).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The file the next install request (ACTION_VIEW of an apk) points to. */
    private File installed() {
        Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Other started activities are skipped; only the apk MIME type counts as an install
            // request.
            if (next != null && "application/vnd.android.package-archive".equals(next.getType())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The path of the intent's data Uri is taken as a local file.
        return new File(install[0].getData().getPath());
    }

    @Test
    public void downloadGameTwoGamesOneCutShortResumesAfterRestart() throws Exception {
        init(SECRET);
        listen();
        // The server stops sending g101 after 20000 bytes.
        game("g101").addProperty("dropafter", 20000);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        download(controller.get(), "g100");
        waitFor(() -> events.contains("download_success com.example.xianxia"));
        // progress broadcasts came first (the service reuses one Intent, so they may arrive with its last action)
        assertTrue(events.size() > 1);
        assertArrayEquals(serverFile("g100"), Files.readAllBytes(installed().toPath()));
        download(controller.get(), "g101");
        waitFor(() -> events.contains("download_fail com.example.star"));
        // A new DBExcutor on the application reads the table in which the service saves its tasks.
        DBExcutor table = new DBExcutor(app);
        // The cut-short task keeps 20000 as its current size, while the finished g100 has no row
        // left.
        assertEquals(20000L, (long) table.queryData("com.example.star").getCurrentSize());
        assertNull(table.queryData("com.example.xianxia"));

        // the game's process ends; a new one starts the service again and it resumes g101 from byte 20000
        controller.destroy();
        // These static maps survive destroy() within one JVM, so they are cleared to look like a
        // fresh process. The new service below gets no start command, so the resume comes from its
        // create step alone.
        DownloadService.downloadTaskMap.clear();
        DownloadService.notificationId.clear();
        Robolectric.buildService(DownloadService.class).create();
        waitFor(() -> events.contains("download_success com.example.star"));
        // The server logged a 206 reply to a range starting at byte 20000, so the resume asked
        // only for the rest of the file.
        assertTrue(server.log.contains("file /download/game?orgid=g101 206 bytes=20000-"));
        assertArrayEquals(serverFile("g101"), Files.readAllBytes(installed().toPath()));
        // Once both downloads finish, no rows remain.
        assertTrue(table.queryData().isEmpty());
    }

    @Test
    public void downloadGameErrorPaths() throws Exception {
        init(SECRET);
        listen();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // the same game asked for twice while it downloads: one task
        Intent first = handed("g100"), second = handed("g100");
        service.onStartCommand(first, 0, 1);
        service.onStartCommand(second, 0, 2);
        waitFor(() -> events.contains("download_success com.example.xianxia"));
        // Only one file request for g100 reached the server.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("file /download/game?orgid=g100")).count());
        // an unknown game: nothing is handed to the service
        XYSDK.downloadGame("g999");
        // For an unknown id the SDK only writes a log line under the XYSDKInterface tag, and no
        // service start follows.
        waitFor(() -> ShadowLog.getLogsForTag("XYSDKInterface").stream().anyMatch(l -> l.msg.contains("g999")));
        assertNull(shadowOf(game).getNextStartedService());
        // the file is not on the server: failure, the task stays in the table for a later resume
        game("g102").addProperty("url", "/download/game?orgid=gone");
        download(service, "g102");
        waitFor(() -> events.contains("download_fail com.example.xianjian"));
        // A failed request that got no bytes leaves the task row with a current size of 0.
        assertEquals(0L, (long) new DBExcutor(app).queryData("com.example.xianjian").getCurrentSize());
        // a download cut short and asked for again goes on from where it stopped
        game("g103").addProperty("dropafter", 10000);
        download(service, "g103");
        waitFor(() -> events.contains("download_fail com.example.racing"));
        // Handing the same game in again resumes it from byte 10000, as the log check below shows.
        download(service, "g103");
        waitFor(() -> events.contains("download_success com.example.racing"));
        assertTrue(server.log.contains("file /download/game?orgid=g103 206 bytes=10000-"));
    }

    private CommonEnsureDialog updateDialog() {
        // Polls until the newest dialog is a CommonEnsureDialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonEnsureDialog && ShadowDialog.getLatestDialog().isShowing());
        return (CommonEnsureDialog) ShadowDialog.getLatestDialog();
    }

    private void newerVersion() {
        // This update entry for APPID, with version code 7 and a 30000-byte package, makes init
        // offer a forced update.
        JsonObject update = new JsonObject();
        update.addProperty("versioncode", 7);
        update.addProperty("size", 30000);
        server.data.getAsJsonObject("updates").add(APPID, update);
    }

    @Test
    public void forcedUpdateWithNewerVersionDownloadsAndInstalls() {
        newerVersion();
        init(SECRET);
        CommonEnsureDialog dialog = updateDialog();
        assertEquals("检测到新版本，必须完成更新后才能继续使用。", dialog.getContentView().getText().toString());
        dialog.getEnsureBtn().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ForceUpdateProgressDialog);
        // The installed file has the 30000 bytes that the update entry gives as its size.
        assertEquals(30000, installed().length());
        // The progress dialog is closed once the install intent has been fired.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forcedUpdateFailedDownloadOffersRetry() {
        newerVersion();
        init(SECRET);
        CommonEnsureDialog dialog = updateDialog();
        // Removing the entry makes the package request fail. The entry is kept so that it can be
        // restored before the retry.
        JsonObject update = server.data.getAsJsonObject("updates").remove(APPID).getAsJsonObject(); // file gone: 404
        dialog.getEnsureBtn().performClick();
        // Waits for a CommonEnsureDialog other than the first one, which is the retry prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof CommonEnsureDialog);
        assertEquals("更新包下载失败，请重试", ShadowToast.getTextOfLatestToast());
        CommonEnsureDialog retry = updateDialog();
        assertEquals("更新包下载失败，请点击确认重试下载。", retry.getContentView().getText().toString());
        server.data.getAsJsonObject("updates").add(APPID, update);
        retry.getEnsureBtn().performClick();
        assertEquals(30000, installed().length());
    }

    @Test
    public void forcedUpdateWithoutNewerVersionDoesNothing() {
        init(SECRET);
        XYSDK.checkAppForceUpdate(game);
        // once after init, once here
        waitFor(() -> ShadowLog.getLogsForTag("AppForceUpdateHelper").stream().filter(l -> l.msg.contains("no update")).count() == 2);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommonEnsureDialog);
    }

    @Test
    public void dimensToolWritesTheScaledFilesKeptInTheTree() throws Exception {
        // A relative path, so the test expects to run with the project root as its working
        // directory.
        Path res = Paths.get("sdk/src/main/res");
        // Takes xysdk_dimens.xml in each values-wNNNdp or values-swNNNdp folder; nine such folders
        // are expected.
        List<Path> outputs = Files.list(res).filter(p -> p.getFileName().toString().matches("values-s?w\\d+dp.*"))
                .map(p -> p.resolve("xysdk_dimens.xml")).collect(Collectors.toList());
        assertEquals(9, outputs.size());
        Path root = Files.createTempDirectory("dimens");
        // The same relative layout is rebuilt under a temp root, so the tool run there reads and
        // writes the same paths.
        Path copy = root.resolve(res);
        Files.createDirectories(copy.resolve("values"));
        // Only the base dimens file is copied. For the outputs just the folders are made, so every
        // output file must be written by the tool.
        Files.copy(res.resolve("values/xysdk_dimens.xml"), copy.resolve("values/xysdk_dimens.xml"));
        for (Path out : outputs) {
            Files.createDirectories(root.resolve(out).getParent());
        }
        // Runs the tool in its own JVM with the test classpath, with the temp root as its working
        // directory.
        Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.lorretra.xysdk.tools.XyDimenTool")
                .directory(root.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the tool cannot stall on a full pipe. It also
        // serves as the failure message below.
        String output = new String(tool.getInputStream().readAllBytes());
        assertEquals(output, 0, tool.waitFor());
        assertFalse(output, output.contains("Exception"));
        for (Path out : outputs) {
            // Each generated file must equal the one kept in the tree.
            assertEquals(out.toString(), Files.readString(out), Files.readString(root.resolve(out)));
        }
        // Checks one sample value in the sw360dp file.
        assertTrue(Files.readString(copy.resolve("values-sw360dp/xysdk_dimens.xml"))
                .contains("<dimen name=\"xy_new1600_common_padding_10\">6.0dp</dimen>"));
    }
}
