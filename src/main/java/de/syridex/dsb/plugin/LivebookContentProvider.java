/*
 * Serves single entries of zip archives in the app's files directory to other apps through content
 * URIs. openFile takes the first path segment as the archive name and the rest as the entry name,
 * which it runs through LivebookURLProtocol.encode before lookup. It copies the entry's bytes to a
 * file of the same relative path under the cache directory and returns a read-only descriptor of
 * that copy. getType derives the MIME type from the path extension, and the query and write
 * methods do nothing.
 */
package de.syridex.dsb.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Gibt die Dokumente aus den Zip Archiven an andere Apps weiter
public class LivebookContentProvider extends ContentProvider {
    /**
     * Callers append "<zip>/<path>" to this base; its authority has to match the provider's
     * declared authority for the resolver to route requests here.
     */
    public static final String CONTENT_URI = "content://de.eltara.htdigital.livebook/";

    @Override
    public boolean onCreate() {
        return true;
    }

    // content://<authority>/<zip>/<path> -> Eintrag encode(<path>) in <files dir>/<zip>
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getPath is already decoded, so for a URI ending in a.zip/sub%20dir/app.js the archive is
        // a.zip and stripping "/a.zip/" leaves filename "sub dir/app.js".
        String zipName = uri.getPathSegments().get(0);
        String filename = uri.getPath().replaceFirst("/" + zipName + "/", "");

        String archivePath = getContext().getFilesDir().getPath() + File.separator + zipName;

        // der Eintrag wird in eine Datei im Cache kopiert, die der Empfänger lesen kann
        File copy = new File(getContext().getCacheDir(), zipName + File.separator + filename);
        try (ZipFile archive = new ZipFile(archivePath)) {
            ZipEntry entry = archive.getEntry(LivebookURLProtocol.encode(filename));
            if (entry == null) {
                throw new FileNotFoundException("entry not found: " + filename);
            }
            // The entry name may contain directories, so the parent folders are created before
            // writing the copy.
            copy.getParentFile().mkdirs();
            try (InputStream in = archive.getInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException ex) {
            // This also catches the FileNotFoundException thrown above, because it is an
            // IOException. A missing archive, a missing entry and a read error all reach the
            // caller as FileNotFoundException, the only checked exception openFile may throw.
            throw new FileNotFoundException("error reading " + uri + ": " + ex.getMessage());
        }

        // The requested mode is ignored, and the caller always gets a read-only descriptor.
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same extension mapping as the web requests, so a path ending in .pdf reports
        // application/pdf.
        return LivebookURLProtocol.getMimeTypeFromPath(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
