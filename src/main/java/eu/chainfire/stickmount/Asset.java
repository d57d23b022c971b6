/*
 * Copies a file bundled in the app's assets into the app's private files directory and returns the
 * copy's absolute path. Both extract overloads end in the three-argument one. That method names
 * the copy after the last path segment of the asset name, deletes any earlier copy and streams the
 * asset across in 4 KB blocks. It returns an empty string if anything throws.
 */
package eu.chainfire.stickmount;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Asset utility class
 */
public class Asset {
    /**
     * Get asset directory
     * 
     * @param context
     *            Context to get info from
     * @return Directory where the asset files are stored
     */
    public static String getAssetDir(Context context) {
        // Every extracted file lands directly in this directory and no subdirectories are created,
        // so assets with the same final name overwrite one another.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Extract asset file to asset directory, replacing an existing copy
     * 
     * @param context
     *            Context to use for extract
     * @param asset
     *            Name of asset file to extract
     * @return The filename of the extracted file on success, empty string on failure
     */
    public static String extractAssetToFile(Context context, String asset) {
        // Passing null makes the full overload read from this context's own assets.
        return extractAssetToFile(context, asset, null);
    }

    /**
     * Extract asset file to asset directory, replacing an existing copy
     * 
     * @param context
     *            Context to use for extract
     * @param asset
     *            Name of asset file to extract
     * @return The filename of the extracted file on success, empty string on failure
     */
    @SuppressWarnings("resource")
    public static String extractAssetToFile(Context context, String asset, AssetManager am) {
        String result = "";

        try {
            String name = asset;
            // Keeps only the text after the last slash, e.g. "bin/arm/tool" becomes "tool" after
            // two passes; a name without a slash is used as is.
            while (name.indexOf("/") > -1) {
                name = name.substring(name.indexOf("/") + 1);
            }

            result = getAssetDir(context) + File.separator + name;

            File f = new File(result);
            if (f.exists()) {
                f.delete();
            }
            f = new File(result);
            // If the delete above did not succeed the file still exists, nothing is copied, and
            // the existing file's path is returned.
            if (!f.exists()) {
                InputStream in = null;
                if (am == null) {
                    in = context.getAssets().open(asset);
                } else {
                    in = am.open(asset);
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(result);
                    byte[] buffer = new byte[4096];
                    int count = 0;
                    while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    if (out != null)
                        out.close();
                    in.close();
                }
            }

        } catch (Exception e) {
            // Any failure, including a missing asset or an unwritable directory, yields an empty
            // string rather than the computed path.
            result = "";
        }

        return result;
    }

}
