/*
 * Resolves the app's storage folders from a Context and keeps their paths in static fields that
 * the getters read, so initialize must run before any getter or pack lookup. Folder getters go
 * through getDir, which creates a missing folder on every lookup rather than once. The rest are
 * standalone file helpers: creating a directory with retries, creating a file under a free
 * numbered name, reading text from files, assets or raw resources, writing text, and deleting
 * folder trees or the temp folder's contents.
 */
package com.calridor.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calridor.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StorageUtility
{
    /**
     * Set by initialize to the external files dir (or internal files dir when that is null) plus
     * the package name or the given subfolder; getStorageFolder falls back to it.
     */
    private static String SAVE_FOLDER = null;
    private static String TEMP_FOLDER = null;
    private static String EFFECTS_FOLDER = null;
    /**
     * Always under internal storage and ends with a slash, so getBasePackFolder appends the pack
     * name directly.
     */
    private static String CALRIDOR_SCRIPTS_STORAGE_PATH = null;
    /**
     * File URI of camera.jpg in the persistent folder; initialize does not create the file itself.
     */
    private static Uri CAMERA_IMAGE_URI = null;

    public static final String[] SAMPLE_PATHS = new String[]{
            "samples/ex1.jpg",
            "samples/ex3.jpg",
            "samples/ex4.jpg",
    };

    public static void initialize(Context context)
    {
        initialize(context, null);
    }

    /**
     * A non-null subfolder replaces the package name, so subfolder "exports" gives
     * <externalFiles>/exports instead of <externalFiles>/<package>.
     */
    public static void initialize(Context context, String subfolder)
    {
        File f = context.getExternalFilesDir(null);
        // Without external storage the save folder falls back to internal storage too.
        if (f == null)
        {
            f = context.getFilesDir();
        }

        String folder = context.getPackageName();
        if (subfolder != null)
        {
            folder = subfolder;
        }
        SAVE_FOLDER = f + "/" + folder;

        // External files dir is used only when media is mounted and the dir is non-null; otherwise
        // effects and temp fall back to internal storage.
        String persistentPath;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            persistentPath = context.getFilesDir().getAbsolutePath();
        }
        else
        {
            File dir = context.getExternalFilesDir(null);
            if (dir == null)
            {
                dir = context.getFilesDir();
                persistentPath = dir.getAbsolutePath();

            }
            else
            {
                persistentPath = dir.getAbsolutePath();
            }
        }
        // Leading dots keep the effects and temp folders hidden from normal directory listings.
        EFFECTS_FOLDER = persistentPath + "/.effects";
        TEMP_FOLDER = persistentPath + "/.temp";

        CALRIDOR_SCRIPTS_STORAGE_PATH = context.getFilesDir() + "/" + "effects/";

        // Runs after every path field is assigned, because the getters it calls read those fields.
        tryMakingDirs();

        // getDir makes sure the persistent folder exists before the URI is built.
        File camera_file = new File(getDir(persistentPath), "/camera.jpg");
        CAMERA_IMAGE_URI = Uri.fromFile(camera_file);
    }

    /**
     * Creates folders only when external storage is mounted, and logs runtime exceptions instead
     * of throwing, so initialize always continues to set the camera URI.
     */
    private static void tryMakingDirs()
    {
        if (isExternalStorageAvailable())
        {
            try
            {
                getEffectsFolder();
                getStorageFolder(SAVE_FOLDER);
                getTempFolder();
            }
            catch (RuntimeException ex)
            {
                LogUtil.w("Try make dirs: " + ex.toString());
            }
        }
    }

    /**
     * Null or empty input uses SAVE_FOLDER, so getStorageFolder("") and getStorageFolder(null)
     * both return the save folder.
     */
    public static File getStorageFolder(String folder)
    {
        if (folder != null && folder.length() > 0)
            return getDir(folder);

        return getDir(SAVE_FOLDER);
    }

    public static File getTempFolder()
    {
        return getDir(TEMP_FOLDER);
    }

    public static Uri getCameraImage()
    {
        return CAMERA_IMAGE_URI;
    }

    /**
     * The .nomedia marker is written only when the folder is being created, so an existing effects
     * folder never gets one added; an IOException is printed and the folder is still returned.
     */
    public static File getEffectsFolder()
    {
        File file = new File(EFFECTS_FOLDER);
        if (!file.exists() || !file.isDirectory())
        {
            file.mkdirs();
            File hidden = new File(file, ".nomedia");
            try
            {
                hidden.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getInstalledManifest(Context context)
    {
        return new File(context.getFilesDir(), "installed.json");
    }

    public static File getServerManifest(Context context)
    {
        return new File(context.getFilesDir(), "server.json");
    }

    public static File getPropertyFile(Context context)
    {
        return new File(context.getFilesDir(), "property.json");
    }

    public static File getBasePackFolder(String pack)
    {
        return getDir(CALRIDOR_SCRIPTS_STORAGE_PATH + pack);
    }

    /**
     * Goes through getEffectsFolder, so the pack folder sits in the hidden effects folder under
     * the persistent path, unlike getBasePackFolder, which uses internal storage.
     */
    public static File getPackFolder(String pack)
    {
        return getDir(getEffectsFolder() + "/" + pack);
    }

    /**
     * A read-only mount is a state other than MEDIA_MOUNTED, so it counts as unavailable.
     */
    public static boolean isExternalStorageAvailable()
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Asks the media scanner to scan the external storage root.
     */
    public static void refreshExternalStorage(Context context)
    {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Makes up to three mkdirs attempts; an existing directory skips the loop, and after three
     * failures the IOException message is the path.
     */
    public static File mkdir(String path) throws IOException
    {
        File dir = new File(path);
        boolean success = dir.exists() && dir.isDirectory();

        for (int i = 3; !success && i > 0; --i)
        {
            success = dir.mkdirs();
        }

        if (!success)
        {
            throw new IOException(path);
        }

        return dir;
    }

    /**
     * ext must include its dot: with name "img" and ext ".jpg", an existing img.jpg leads to
     * img1.jpg, then img2.jpg, until a free name is found; createNewFile returning false (for
     * example, if the file appears after the check) is thrown as an IOException.
     */
    public static File createNewFile(File parent, String name, String ext) throws IOException
    {
        int index = 0;

        File file = new File(parent, name + ext);
        while (file.exists())
        {
            ++index;
            file = new File(parent, name + index + ext);
        }

        if (!file.createNewFile())
        {
            throw new IOException(file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Each failure is rethrown with a localized prefix, a newline, and the inner message, which is
     * the path that failed.
     */
    public static File createFile(Context context, String path, String name, String ext)
            throws IOException
    {
        File destDir;
        try
        {
            destDir = mkdir(path);
        }
        catch (IOException e)
        {
            throw new IOException(context.getString(R.string.error_mkdir) + "\n" + e.getLocalizedMessage());
        }

        File destFile;
        try
        {
            destFile = createNewFile(destDir, name, ext);
        }
        catch (IOException e)
        {
            throw new IOException(context.getString(R.string.error_create_file) + "\n" + e.getLocalizedMessage());
        }

        return destFile;
    }

    /**
     * The result of mkdirs is ignored, so the returned File may not exist if creation failed.
     */
    private static File getDir(String dir)
    {
        File file = new File(dir);
        if (!file.exists() || !file.isDirectory())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * A failure on close is swallowed, so content that was read is still returned.
     */
    public static String readTextFile(File file) throws IOException
    {
        StringBuilder builder = new StringBuilder();

        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            readString(in, builder);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return builder.toString();
    }

    public static String readTextAsset(Context context, String path) throws IOException
    {
        StringBuilder builder = new StringBuilder();

        InputStream in = null;
        try
        {
            in = context.getAssets().open(path);
            readString(in, builder);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return builder.toString();
    }

    public static String readRawTextResource(Context context, int id) throws IOException
    {
        StringBuilder builder = new StringBuilder();

        InputStream in = null;
        try
        {
            in = context.getResources().openRawResource(id);
            readString(in, builder);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return builder.toString();
    }

    /**
     * Lines are appended without separators, so "a\nb" becomes "ab"; the platform default charset
     * is used, and closing the reader also closes the stream that the caller closes again.
     */
    private static void readString(InputStream inputStream, StringBuilder builder) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

        String line = new String();
        try
        {
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * FileWriter opens without append, so existing content is replaced, using the platform default
     * charset.
     */
    public static void writeStringToFile(File file, String content) throws IOException
    {
        BufferedWriter writer = null;

        try
        {
            writer = new BufferedWriter(new FileWriter(file), 8192);
            writer.write(content);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * remaining children in place; for a plain file it is just delete.
     */
    public static boolean deleteFolder(File dir)
    {
        if (dir.isDirectory())
        {
            File[] children = dir.listFiles();
            for (File child : children)
            {
                boolean success = deleteFolder(child);
                if (!success)
                {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Deletes only direct children and ignores each result, so a non-empty subfolder is left in
     * place.
     */
    public static void clearTempFolder()
    {
        File tempDir = getTempFolder();
        if (tempDir.isDirectory())
        {
            File[] children = tempDir.listFiles();
            for (File child : children)
            {
                child.delete();
            }
        }
    }
}
