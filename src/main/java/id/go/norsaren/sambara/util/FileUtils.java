package id.go.norsaren.sambara.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";
    // Longest side, in pixels, of a photo saved for upload.
    private static final int MAX_PHOTO_SIZE = 1280;

    public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80. try-with-resources closes the stream even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    public static void scanMediaFile(File file, Context context) {
        // Adds the file to the media index with no MIME type and no completion callback.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Writes the bitmap, scaled down when large, as a JPEG to dirPath/fileName. Returns null when
     * there is no bitmap or the file cannot be written.
     */
    public static File saveCompressedPhoto(Context context, Bitmap bitmap, Uri uri, String fileName,
                                           String dirPath) {
        if (bitmap == null) {
            Log.w(TAG, "No image for " + uri);
            return null;
        }
        // The mkdirs result is not checked. A directory that cannot be made shows up as an
        // IOException from the write below.
        new File(dirPath).mkdirs();
        File file = new File(dirPath, fileName);
        // Example: 4000x3000 gives 1280/4000 = 0.32, so the result is 1280x960. 1000x800 gives
        // 1.28 and is left as is.
        float scale = (float) MAX_PHOTO_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            // Photos are only ever shrunk, never enlarged, and the aspect ratio is kept.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            saveBitmapToFile(bitmap, file);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            return null;
        }
        return file;
    }

    // The file path of a file:// Uri, or the MediaStore DATA column of a content:// Uri.
    public static String resolvePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column. An empty cursor
                // also leaves the path null.
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
                cursor.close();
            }
        }
        // Null for any scheme other than file and content, or when no path could be read.
        return path;
    }

    // The file behind the Uri, or a copy of its content in the cache dir when it has no path.
    public static File getFile(Context context, Uri uri) {
        String path = resolvePath(context, uri);
        // A recorded path that no longer exists falls back to copying the content.
        if (path != null && new File(path).exists()) {
            return new File(path);
        }
        // The timestamp keeps successive copies apart. The name always ends in .jpg, whatever the
        // content is.
        File file = new File(context.getCacheDir(), "lampiran_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // After a failed copy the cache file is still returned, and it may be empty or
            // partial.
            Log.e(TAG, "Cannot copy " + uri, e);
        }
        return file;
    }
}
