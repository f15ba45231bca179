// Stand-in for MultipleImageSelect (com.darsh.multipleimageselect), written for this project; only the members the app calls.
// Hands on to the system image picker, copies each picked image into the cache dir and returns the copies as Image items.
package com.darsh.multipleimageselect.activities;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.darsh.multipleimageselect.helpers.Constants;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens the system picker, copies up to limit picked images into the cache dir and returns Image
 * items pointing at those copies; a cancelled pick gives RESULT_CANCELED.
 */
public class AlbumSelectActivity extends AppCompatActivity {
    private static final String TAG = "AlbumSelectActivity";
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limit = getIntent().getIntExtra(Constants.INTENT_EXTRA_LIMIT, 1);
        // After a recreation the picker started before is still open.
        if (savedInstanceState != null) return;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.setType("image/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        if (limit > 1) picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(picker, Constants.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.REQUEST_CODE) return;
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // The library's own grid stops selection at the limit, but the system picker has no
            // limit, so extra picks are dropped here.
            for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            String name = displayName(uris.get(i));
            File copy = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + i + "_" + name);
            try (InputStream in = getContentResolver().openInputStream(uris.get(i));
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                images.add(new Image(i, name, copy.getAbsolutePath(), true));
            } catch (IOException e) {
                Log.w(TAG, "Cannot copy " + uris.get(i), e);
            }
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Constants.INTENT_EXTRA_IMAGES, images);
        setResult(RESULT_OK, result);
        finish();
    }

    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null) name = uri.getLastPathSegment();
        return name == null ? "image.jpg" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
