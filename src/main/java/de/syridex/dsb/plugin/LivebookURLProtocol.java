package de.syridex.dsb.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LivebookURLProtocol extends CordovaPlugin {
    private WebView webViewPrint;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d("LIVEBOOK", "injected livebook protocol");
    }

    /**
     * Returning false for any other action tells Cordova the action is unknown; both handlers
     * return true even when they report an error through the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("openDocumentInteractionController".equals(action)) {
            return handleOpenDocument(args, callbackContext);
        }

        if ("openPrintInteractionController".equals(action)) {
            return handlePrint(args, callbackContext);
        }

        return false;
    }

    /**
     * Takes the page image URL from the first argument, decodes it into a bitmap and hands it to
     * the support PrintHelper, which fits the image to the page; the callback fails with the URL
     * if no bitmap could be read.
     */
    private boolean handlePrint(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String imageURL = args.getString(0);

        PrintHelper printHelper = new PrintHelper(cordova.getActivity());
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

        Bitmap bitmap = readPageImageFromZip(imageURL);
        if (bitmap == null) {
            callbackContext.error("Seitenbild nicht lesbar: " + imageURL);
            return true;
        }

        printHelper.printBitmap("Dokument", bitmap);
        callbackContext.success();

        return true;
    }

    private Bitmap readPageImageFromZip(String url) {
        String innerPath = url.replaceFirst("https://livebook/", "");
        String zipName = innerPath.split("/")[0];
        String filename = innerPath.replaceFirst(zipName + "/", "");

        String archivePath = cordova.getActivity().getFilesDir().getPath() + File.separator + zipName;
        File archiveFile = new File(archivePath);

        if (!archiveFile.exists()) {
            return null;
        }

        // try-with-resources closes the archive only after decodeStream has read the entry, so the
        // returned bitmap does not need the open file.
        try (ZipFile archive = new ZipFile(archivePath)) {
            ZipEntry entry = archive.getEntry(encode(filename));

            return entry != null ? BitmapFactory.decodeStream(archive.getInputStream(entry)) : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Offers the document for viewing by the packages in openApps first, and only when none of
     * them can view it falls back to sending it, where sendApps allows one more package.
     */
    private boolean handleOpenDocument(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Die wichtigsten App-Typen, die Bescheinige öffnen können
        List<String> openApps = new ArrayList<String>();
        openApps.add("com.adobe.reader");
        openApps.add("com.microsoft.office.word");
        openApps.add("com.microsoft.office.powerpoint");
        openApps.add("com.microsoft.office.excel");
        // für all die normalen User da kommen noch paar weitere dazu
        List<String> sendApps = new ArrayList<String>();
        sendApps.addAll(openApps);
        sendApps.add("com.google.android.apps.docs");

        // eigentliche URL des Dokuments aus Javascript
        String url = args.getString(0);
        String urlWithoutPrefix = url.replaceFirst("https://livebook/", "");
        // Only the part after the livebook prefix, e.g. book.zip/doc.pdf, is appended to
        // LivebookContentProvider.CONTENT_URI.
        Uri uri = Uri.parse(LivebookContentProvider.CONTENT_URI + urlWithoutPrefix);

        // Den MimeType direkt aus der URL bestimmen
        String mimeType = getMimeTypeFromPath(url);

        // Dateiendung bestimmen
        String extension = url;
        // The extension appears only in chooser titles and error text; for .../doc.pdf it becomes
        // PDF, and a URL without a dot is used whole.
        int lastDot = url.lastIndexOf('.');
        if (lastDot != -1) {
            extension = extension.substring(lastDot + 1);
        }
        extension = extension.toUpperCase();

        PackageManager pm = cordova.getActivity().getPackageManager();

        // versucht das Hauptintent zu finden (Öffnen der Datei)
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_VIEW);
        mainIntent.setDataAndType(uri, mimeType);
        mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Liste der Apps, die das Hauptintent verarbeiten können
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Dann bauen wir die Intent Liste zusammen
        ArrayList<Intent> intents = new ArrayList<>();

        // The query returns only activities that accept this URI and MIME type as default-category
        // intents, and the loop keeps just those whose package is listed in openApps.
        for (ResolveInfo ri : apps) {
            String packageName = ri.activityInfo.packageName;
            // Nur die gewünschten Apps hinzufügen
            if (openApps.contains(packageName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.setPackage(packageName);
                intents.add(intent);
            }
        }

        // Wenn wir eine App finden, die zum Öffnen benutzt werden kann, zeigen wir den Dialog
        if (intents.size() > 0) {
            // das letzte Intent wird das Ziel des Choosers, die übrigen kommen als Extra dazu
            Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), extension + "-Datei öffnen mit");
            // remove shortens the list before toArray, so the chooser target is not listed a
            // second time among the initial intents.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));
            cordova.getActivity().startActivity(chooserIntent);
        } else {
            // wenn Öffnen nicht geht -> Dialog zum Senden

            Intent sendMainIntent = new Intent();
            sendMainIntent.setAction(Intent.ACTION_SEND);
            // Send intents carry the document as an EXTRA_STREAM content URI with the type set
            // separately, not as intent data.
            sendMainIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(LivebookContentProvider.CONTENT_URI + urlWithoutPrefix));
            sendMainIntent.setType(mimeType);
            sendMainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Liste der Apps, die das Hauptintent verarbeiten können
            List<ResolveInfo> sendTargets = pm.queryIntentActivities(sendMainIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Dann bauen wir die Intent Liste zusammen
            intents = new ArrayList<>();

            for (ResolveInfo ri : sendTargets) {
                String packageName = ri.activityInfo.packageName;
                // Nur die gewünschten Apps hinzufügen
                if (sendApps.contains(packageName)) {
                    Intent intent= new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(LivebookContentProvider.CONTENT_URI + urlWithoutPrefix));
                    intent.setType(mimeType);
                    intent.setPackage(packageName);
                    intents.add(intent);
                }
            }

            // The callback fails only when neither a listed viewer nor a listed send target is
            // installed.
            if (intents.isEmpty()) {
                callbackContext.error(extension + "-Datei: keine App zum Öffnen oder Senden gefunden");
                return true;
            }

            Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), extension + "-Datei senden an");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));
            cordova.getActivity().startActivity(chooserIntent);
        }

        // Success is reported as soon as a chooser has been started, not when the user picks an
        // app.
        callbackContext.success();

        return true;
    }

    // Leitet die livebook https:// URLs an dieses Plugin um
    @Override
    public Uri remapUri(Uri uri) {
        // Only URLs with this exact prefix become plugin URIs, which Cordova routes to
        // handleOpenForRead; all others keep the default mapping.
        if (uri.toString().startsWith("https://livebook/")) {
            return this.toPluginUri(uri);
        }
        return super.remapUri(uri);
    }

    // Mappt die livebook https:// zu den Zip Archiven
    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        Uri fileUri = super.fromPluginUri(uri);

        if (fileUri.toString().startsWith("https://livebook/cordovaapp/")) {
            String filePath = fileUri.toString().replaceFirst("https://livebook/cordovaapp/", "file:///android_asset/www/");
            return webView.getResourceApi().openForRead(Uri.parse(filePath));
        }

        // sonst die Datei aus dem Zip-Archiv lesen
        try {
            String path = fileUri.getEncodedPath(); // /cdb87b3f4c2b74d6f8f5.zip/index.html

            // Stript den ersten "/" damit wir den Pfad splitten können
            String pathNoFirstSlash = path.replaceFirst("/", "");
            // For the encoded path /book.zip/a%20b.html the archive name is book.zip and, after
            // URL-decoding, the entry name is a b.html, which is then encoded for the lookup.
            String zipName = pathNoFirstSlash.split("/")[0];

            // Dann dekodieren
            String filename = URLDecoder.decode(pathNoFirstSlash.replaceFirst(zipName + "/", ""), "UTF-8");

            String archivePath = cordova.getActivity().getFilesDir().getPath() + File.separator + zipName;
            File archiveFile = new File(archivePath);

            if (!archiveFile.exists()) {
                Log.d("LIVEBOOK", "zip file not found: " + archivePath);
                // A result with no stream, no MIME type and length 0 is returned whenever the
                // archive or entry is missing or reading fails.
                return new CordovaResourceApi.OpenForReadResult(fileUri, null, null, 0, null);
            }

            ZipFile archive = new ZipFile(archivePath);
            ZipEntry entry = archive.getEntry(LivebookURLProtocol.encode(filename));

            if (entry != null) {
                String mimeType = getMimeTypeFromPath(filename);
                // das Archiv bleibt offen, bis der WebView den Stream des Eintrags schließt
                InputStream stream = new FilterInputStream(archive.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        // Closing the ZipFile also ends every stream opened from it, so the
                        // wrapper closes only the archive; the size passed on is the entry's
                        // uncompressed size, which is -1 when the archive does not record it.
                        archive.close();
                    }
                };
                return new CordovaResourceApi.OpenForReadResult(fileUri, stream, mimeType, entry.getSize(), null);
            }
            // With no entry found, no stream takes ownership of the archive, so it is closed here.
            archive.close();

        } catch(Exception ex) {
            Log.d("LIVEBOOK", "error reading url " + fileUri + ": " + ex.getMessage());
        }

        return new CordovaResourceApi.OpenForReadResult(fileUri, null, null, 0, null);
    }

    /**
     * Uses the text after the last dot, lower-cased, as the extension, e.g. Page.3GA gives 3ga and
     * audio/3gpp; a string without a dot is used whole. Only 3ga and js are answered directly,
     * everything else goes to MimeTypeMap, which returns null for unknown extensions.
     */
    public static String getMimeTypeFromPath(String url) {
        int lastDot = url.lastIndexOf('.');
        if (lastDot != -1) {
            url = url.substring(lastDot + 1);
        }

        url = url.toLowerCase(Locale.getDefault());

        if (url.equals("3ga")) return "audio/3gpp";
        if (url.equals("js")) return "text/javascript";

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(url);
    }

    /*
        Encodes an entry name as stored in the archive: a two-character prefix, then the
        characters in reverse order, each written as '/' plus its substitute from TARGET_CHARS.
     */
    private static final String TARGET_CHARS = "SPmiRCHyOoYuhqrDpJWzFjKIAwBGLvnVUMfxQalgtdZbeNcksXET";

    /**
     * The result holds two prefix characters plus two characters per input character, hence the
     * initial capacity len * 2 + 2; null and empty input are returned unchanged.
     */
    public static String encode(String input) {
        if (input == null || input.isEmpty()) return input;

        int len = input.length();
        StringBuilder encodedString = new StringBuilder(len * 2 + 2);

        encodedString.append(TARGET_CHARS.charAt(12));
        encodedString.append(TARGET_CHARS.charAt(24));

        // Counting len down from the last index reverses the input, so ab/c is emitted in the
        // order c, /, b, a.
        while (--len >= 0) {
            char ch = input.charAt(len);

            // A slash is written as two table characters with no leading '/' marker.
            if (ch == '/') {
                encodedString.append(TARGET_CHARS.charAt(16));
                encodedString.append(TARGET_CHARS.charAt(32));
            } else if (ch >= 'a' && ch <= 'z') {
                encodedString.append('/');
                // Lower-case letters use table positions 0 to 25, e.g. 'c' uses position 2.
                encodedString.append(TARGET_CHARS.charAt(ch - 'a'));
            } else if (ch >= 'A' && ch <= 'Z') {
                encodedString.append('/');
                // Upper-case letters are offset by half the 52-character table, so 'A' uses
                // position 26 and 'Z' position 51, separate from the lower-case ones.
                encodedString.append(TARGET_CHARS.charAt(ch - 'A' + TARGET_CHARS.length() / 2));
            } else {
                // Digits, dots and all other characters are kept as they are behind the '/'
                // marker.
                encodedString.append('/');
                encodedString.append(ch);
            }
        }

        return encodedString.toString();
    }
}
