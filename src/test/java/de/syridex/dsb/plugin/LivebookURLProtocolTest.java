package de.syridex.dsb.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import de.eltara.htdigital.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LivebookURLProtocolTest {
    /**
     * Content of the PDF entry in a.zip, compared byte for byte with what the provider hands to a
     * receiving app.
     */
    private static final byte[] DOC = "%PDF-1.4 doc".getBytes(StandardCharsets.UTF_8);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SystemWebView webView;
    private LivebookURLProtocol plugin;
    /**
     * Last result sent through the callback in execute; it stays null until an action reports
     * something.
     */
    private PluginResult result;

    @Before
    public void start() throws Exception {
        // setup runs create, start and resume, so the launch page is already loading. Idling the
        // main looper lets posted work finish before the web view and plugin are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(100);
        plugin = (LivebookURLProtocol) webView.getCordovaWebView().getPluginManager().getPlugin("LivebookURLProtocol");
        // The second entry has a space and a subdirectory in its name, which checks URL decoding
        // and nested entry names.
        writeZip("a.zip", "doc.pdf", DOC, "sub dir/app.js", "var a;".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void destroy() {
        // Runs the rest of the lifecycle so that no activity is carried over into the next test.
        controller.pause().stop().destroy();
    }

    /**
     * entries alternate name and bytes. An odd count fails at entries[i + 1], and wrong types fail
     * the casts. Names go through encode because lookups use the encoded form.
     */
    private void writeZip(String zipName, Object... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(activity.getFilesDir(), zipName)))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(LivebookURLProtocol.encode((String) entries[i])));
                zip.write((byte[]) entries[i + 1]);
            }
        }
    }

    // Der WebView fragt aus einem eigenen Thread an, Cordova verbietet Datei-IO im UI-Thread
    private WebResourceResponse request(String url) throws Exception {
        // supplyAsync runs the call on a pool thread, and get blocks until it finishes, rethrowing
        // any failure wrapped in an ExecutionException.
        return CompletableFuture.supplyAsync(() -> shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url)).get();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closing the stream after reading keeps the test's own reads out of the open-handle
        // count.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    // Dateien, die dieser Prozess gerade offen hat und die auf file zeigen
    private static long openHandles(File file) throws Exception {
        // The symbolic links under /proc/self/fd point to resolved paths, so the file's canonical
        // path is compared. The listing only exists on Linux.
        String path = file.getCanonicalPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A link that cannot be read, such as a descriptor closed while listing,
                    // counts as not matching.
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException ex) {
                    return false;
                }
            }).count();
        }
    }

    private boolean execute(String action, String arg) throws Exception {
        // The callback stores the result instead of sending it to the web view. The boolean
        // returned is execute's own answer about whether the action was accepted.
        return plugin.execute(action, new JSONArray().put(arg), new CallbackContext("cb", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    /**
     * Registers one resolvable activity per package for exactly this intent, in the given order,
     * so package manager queries for it find them.
     */
    private void canHandle(Intent intent, String... packages) {
        for (String packageName : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Main";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    @Test
    public void startCreatesPluginAndLoadsLaunchPage() {
        // The plugin logs this message under the tag LIVEBOOK when it hooks into the web view at
        // startup.
        assertTrue(ShadowLog.getLogsForTag("LIVEBOOK").stream().anyMatch(l -> l.msg.equals("injected livebook protocol")));
        assertEquals("https://livebook/cordovaapp/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void zipEntryAnswersWithBytesAndType() throws Exception {
        // %20 must be decoded to the space in the entry name "sub dir/app.js".
        WebResourceResponse response = request("https://livebook/a.zip/sub%20dir/app.js");
        assertEquals("text/javascript", response.getMimeType());
        assertArrayEquals("var a;".getBytes(StandardCharsets.UTF_8), read(response.getData()));

        // A missing entry and a missing archive both give a response with null data instead of an
        // exception.
        assertNull(request("https://livebook/a.zip/missing.js").getData());
        assertNull(request("https://livebook/b.zip/doc.pdf").getData());
        // nach dem Lesen und bei fehlendem Eintrag bleibt das Archiv nicht offen
        assertEquals(0, openHandles(new File(activity.getFilesDir(), "a.zip")));
    }

    @Test
    public void ownPagesComeFromAssets() throws Exception {
        WebResourceResponse response = request("https://livebook/cordovaapp/index.html");
        // Pages under cordovaapp are served byte for byte from the asset www/index.html.
        assertArrayEquals(read(activity.getAssets().open("www/index.html")), read(response.getData()));
    }

    @Test
    public void printHandsPageImageToPrintFramework() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        writeZip("p.zip", "page.png", png.toByteArray());
        // This message appearing in the log shows that the plugin called the print framework.
        String notAvailable = "Feature android.software.print not available";

        // A missing image is still accepted as an action but never reaches the print framework.
        assertTrue(execute("openPrintInteractionController", "https://livebook/p.zip/missing.png"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> notAvailable.equals(l.msg)));

        // An existing PNG entry reaches the print framework, and the action reports OK.
        assertTrue(execute("openPrintInteractionController", "https://livebook/p.zip/page.png"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> notAvailable.equals(l.msg)));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false.
        assertFalse(execute("nope", "x"));
    }

    @Test
    public void openDocumentOffersViewersOnTheList() throws Exception {
        Uri uri = Uri.parse(LivebookContentProvider.CONTENT_URI + "a.zip/doc.pdf");
        // Two handlers are registered for the exact view intent of the provider URI with the PDF
        // type.
        canHandle(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"), "com.adobe.reader", "com.example.viewer");

        assertTrue(execute("openDocumentInteractionController", "https://livebook/a.zip/doc.pdf"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser title is in German and depends on the document type.
        assertEquals("PDF-Datei öffnen mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Of the two registered handlers only the first becomes the target, and no other initial
        // intents are added.
        assertEquals("com.adobe.reader", target.getPackage());
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(uri, target.getData());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        // der Empfänger liest das Dokument über den ContentProvider
        assertArrayEquals(DOC, read(activity.getContentResolver().openInputStream(target.getData())));
        assertEquals("application/pdf", activity.getContentResolver().getType(uri));
    }

    @Test
    public void openDocumentWithoutViewerOffersSending() throws Exception {
        // ohne passende App meldet der Aufruf einen Fehler
        assertTrue(execute("openDocumentInteractionController", "https://livebook/a.zip/doc.pdf"));
        // With no handler for viewing or sending, the action reports ERROR and starts no activity.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a send handler is registered, so the plugin has to fall back from viewing to
        // sending.
        canHandle(new Intent(Intent.ACTION_SEND).setType("application/pdf"), "com.google.android.apps.docs");

        assertTrue(execute("openDocumentInteractionController", "https://livebook/a.zip/doc.pdf"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PDF-Datei senden an", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("com.google.android.apps.docs", target.getPackage());
        // When sending, the provider URI is passed as the stream extra rather than as the intent
        // data.
        assertEquals(Uri.parse(LivebookContentProvider.CONTENT_URI + "a.zip/doc.pdf"), target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test(expected = FileNotFoundException.class)
    public void providerRefusesMissingEntry() throws Exception {
        // The archive exists but the entry does not, so the provider throws FileNotFoundException.
        activity.getContentResolver().openInputStream(Uri.parse(LivebookContentProvider.CONTENT_URI + "a.zip/missing.pdf"));
    }

    @Test
    public void encodeReversesAndSubstitutes() {
        // Fixes the exact encoded form for lower and upper case letters, a dot and a slash;
        // entries are stored and found by this encoding.
        assertEquals("hApU/./B/S", LivebookURLProtocol.encode("aA./"));
    }

    @Test
    public void mimeTypeFromPath() {
        // Extension matching ignores case, so ".JS" maps to text/javascript.
        assertEquals("text/javascript", LivebookURLProtocol.getMimeTypeFromPath("x/app.JS"));
        assertEquals("audio/3gpp", LivebookURLProtocol.getMimeTypeFromPath("a.3ga"));
        assertEquals("application/pdf", LivebookURLProtocol.getMimeTypeFromPath("doc.pdf"));
    }
}
