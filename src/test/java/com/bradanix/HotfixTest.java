/*
 * Drives commands 11 and 12 through Unity.asynU3dToSdk as the game would, recording every reply
 * and event string, and checks the extracted files, deleted resources, merged packages and stored
 * flags. Events arrive from worker threads, so the record is a synchronized list and each run
 * waits for a terminal event before asserting.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.Unity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** First-run unzip (cmd 11) and patches (cmd 12), as the Unity game calls them. */
public class HotfixTest extends SdkTestBase {
    /**
     * Index 0 is the command's reply; events follow.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void unzipAssetBundles() throws Exception {
        // Gives the resource directory's volume free space so the disk check passes.
        ShadowStatFs.registerStats(SDKUtils.getFilesDir(game, "assetbundles_android"), 1000, 1000, 1000);
        run("{\"cmd\":11,\"data\":{\"names\":[\"bundle1.zip\",\"bundle2.zip\"]}}", "finish");
        File dir = new File(Unity.GetResourceDir(""));
        assertEquals("first bundle\nui bundle\nsecond bundle\nmap bundle\n", read(new File(dir, "one.txt"))
                + read(new File(dir, "ui/two.txt")) + read(new File(dir, "three.txt")) + read(new File(dir, "maps/four.txt")));
        assertEquals("{\"code\":0,\"msg\":\"started\"}", events.get(0));
        JSONObject progress = event("progress");
        // The last progress event must report the counter at its total.
        assertEquals(progress.getInt("total"), progress.getInt("current"));
        assertEquals("bundle2.zip", progress.getString("name"));
        assertTrue(SDCard.getBoolean("UN_ZIP_KEY", game));
        // The test app's versionName and versionCode, stored by UnZipTask.
        assertEquals("1.0", SDCard.getString("VersionName", game));
        assertEquals("1", SDCard.getString("VersionCode", game));

        // already unzipped: finishes at once, on the calling thread
        events.clear();
        // UN_ZIP_KEY is now set; the call returns with both the reply and finish recorded, so no
        // wait is needed.
        Unity.asynU3dToSdk("{\"cmd\":11,\"data\":{\"names\":[\"bundle1.zip\"]}}", events::add);
        assertEquals(2, events.size());
        assertEquals(0.0, event("finish").getDouble("time"), 0.0);
    }

    @Test
    public void unzipWithoutFreeSpaceOrAsset() throws Exception {
        // No stats are registered here, so the space check fails before anything is written.
        run("{\"cmd\":11,\"data\":{\"names\":[\"bundle1.zip\",\"bundle2.zip\"]}}", "diskOutOfSpace");
        long size = game.getAssets().open("bundle1.zip").available() + game.getAssets().open("bundle2.zip").available();
        // The reported total is the combined byte size of both assets.
        assertEquals(size, event("diskOutOfSpace").getLong("total"));
        assertFalse(SDCard.getBoolean("UN_ZIP_KEY", game));
        assertFalse(new File(Unity.GetResourceDir(""), "one.txt").exists());

        // a missing asset is named in the error
        events.clear();
        // The expected end is error, not diskOutOfSpace, and it carries the missing asset's name.
        run("{\"cmd\":11,\"data\":{\"names\":[\"bundle1.zip\",\"missing.zip\"]}}", "error");
        assertEquals("missing.zip", event("error").getString("name"));
    }

    @Test
    public void resourcePatch() throws Exception {
        File dir = new File(Unity.GetResourceDir(""));
        File old = new File(dir, "old/stale.bundle");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "stale".getBytes());
        // The list names old/stale.bundle inside the resource directory, which the patch must
        // delete.
        String list = write("list.txt", "2\nold/stale.bundle\nassets/bin/Data/x\n");
        patch("finish", "list", list, "resource", zip("res.zip", "new.bundle", "new", "ui/atlas.bundle", "atlas"));
        assertFalse(old.exists());
        // Nothing named stale may end up in the working directory either.
        assertEquals(0, new File(".").list((d, n) -> n.startsWith("stale")).length);
        assertEquals("new", read(new File(dir, "new.bundle")));
        assertEquals("atlas", read(new File(dir, "ui/atlas.bundle")));
        assertTrue(has("DEL_RESOURCE") && has("RESOURCE_UN_ZIP"));

        // an entry pointing outside the resource directory is refused
        events.clear();
        // A resource zip whose only entry climbs out of the directory: the patch must end in error
        // and write nothing outside.
        patch("error", "resource", zip("evil.zip", "../evil", "x"));
        assertTrue(event("error").getString("msg").contains("../evil"));
        assertFalse(new File(dir.getParentFile(), "evil").exists());
        // An error suppresses the finish event.
        assertFalse(has("finish"));
    }

    @Test
    public void dataPatchMergesInstalledPackageThenLastMerge() throws Exception {
        // Robolectric's code path is the build's resource package: point it at a stand-in
        String apk = zip("installed.apk", "AndroidManifest.xml", "m", "assets/game.cfg", "cfg",
                "assets/bin/Data/filtered", "f", "assets/bin/Data/level1", "old", "assets/assetbundles_android/b1", "b", "assets/中文.txt", "zh");
        // Points the package's code path, read by the data merge, at the zip built above.
        ReflectionHelpers.setField(ReflectionHelpers.getField(game.getBaseContext(), "mPackageInfo"), "mAppDir", apk);
        assertEquals(apk, game.getPackageCodePath());
        String list = write("list.txt", "1\nassets/bin/Data/filtered\n");
        patch("finish", "list", list, "data", zip("data1.zip", "level1", "L1", "maps/m1", "M1"));
        File a = new File(game.getFilesDir(), "a.zip");
        // Expected: the listed filtered entry dropped, level1 replaced by the patch, data entries
        // placed under assets/bin/Data/, the manifest and assetbundles_android entries absent, and
        // the GBK-named Chinese entry kept.
        assertEquals("[assets/bin/Data/level1=L1, assets/bin/Data/maps/m1=M1, assets/game.cfg=cfg, assets/中文.txt=zh]", entries(a));
        assertTrue(has("MERGE_APK"));

        // the next patch merges onto a.zip into b.zip
        events.clear();
        // No list this time, so nothing is filtered; the result keeps all of a.zip and adds
        // level2.
        patch("finish", "data", zip("data2.zip", "level2", "L2"));
        File b = new File(game.getFilesDir(), "b.zip");
        assertEquals("[assets/bin/Data/level1=L1, assets/bin/Data/level2=L2, assets/bin/Data/maps/m1=M1, assets/game.cfg=cfg, assets/中文.txt=zh]", entries(b));
        // BASE_CODE_DIR records the latest merged package.
        assertEquals(b.getPath(), SDCard.getString("BASE_CODE_DIR", game));
    }

    /**
     * Returns once any terminal event is recorded, then asserts it was the expected one, printing
     * all events otherwise.
     */
    private void run(String command, String end) {
        Unity.asynU3dToSdk(command, events::add);
        waitFor(() -> has("\"finish\"") || has("\"error\"") || has("\"diskOutOfSpace\""));
        assertTrue(events.toString(), has("\"" + end + "\""));
    }

    /**
     * Builds the data object from key/path pairs, e.g. patch("finish", "data", p) sends
     * {"cmd":12,"data":{"data":p}}.
     */
    private void patch(String end, String... keyPaths) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keyPaths.length; i += 2) {
            data.put(keyPaths[i], keyPaths[i + 1]);
        }
        run("{\"cmd\":12,\"data\":" + data + "}", end);
    }

    /**
     * Searches the whole list's text, so it matches keys, values and partial words alike.
     */
    private boolean has(String text) {
        return events.toString().contains(text);
    }

    /** The last event of that kind. */
    private JSONObject event(String kind) throws Exception {
        // Locked because workers may append while the list is scanned from the newest entry back.
        synchronized (events) {
            for (int i = events.size() - 1; i > 0; i--) {
                if (events.get(i).contains("\"event\":\"" + kind + "\"")) {
                    return new JSONObject(events.get(i));
                }
            }
        }
        throw new AssertionError(kind + " not in " + events);
    }

    private String write(String name, String text) throws Exception {
        File f = new File(game.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private String zip(String name, String... nameContent) throws Exception {
        File f = new File(game.getCacheDir(), name);
        // Entry names are written in GBK, contents in UTF-8.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f), Charset.forName("GBK"))) {
            for (int i = 0; i < nameContent.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameContent[i]));
                out.write(nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f.getPath();
    }

    /** name=content of each entry, sorted. Test zips name their entries in GBK, as the game's packages may. */
    private static String entries(File f) throws Exception {
        List<String> all = new ArrayList<>();
        try (ZipFile z = new ZipFile(f)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                all.add(e.getName() + "=" + new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Collections.sort(all);
        return all.toString();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
