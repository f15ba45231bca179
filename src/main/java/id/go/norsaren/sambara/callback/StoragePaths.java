/*
 * Holds two absolute path constants, the shared public Documents directory and its Sambara
 * subfolder, computed once when the interface is first used.
 */
package id.go.norsaren.sambara.callback;

import android.os.Environment;

import java.io.File;

public interface StoragePaths {
    public static final String documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    public static final String appDirectory = documentsPath + File.separator + "Sambara";
}
