/*
 * Static helpers for an Android app with no shared state: stream copying, archive extraction,
 * bitmap shadowing, typeface application, JSON array filtering and sorting, URL building,
 * directory sizing and network queries. Both unzip and unTar check every entry name through
 * entryFile and copy contents with CopyStream. unTar writes a fixed marker string in front of
 * every file it extracts, and unGzip skips that many bytes before decompressing, so unGzip expects
 * input written that way. The JSON helpers read numbers through tryParseInt, so missing or
 * non-numeric fields fall back to a default instead of throwing.
 */
package com.ralvetec.comicsfix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Neither stream is closed here. Read or write errors are logged and thrown on, so a short
     * copy is never taken for a complete one.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // read may return fewer than 1024 bytes, so only count bytes are written. On a
                // ZipInputStream, -1 marks the end of the current entry, which lets unzip copy one
                // entry per call.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            FsLog.log(ex);
            throw ex;
        }
    }


    public static Bitmap drawShadow(Bitmap src) {
        Bitmap targetBmp = null;
        if (src != null) {
            // The output grows by this many pixels in each dimension. A 100x80 source gives a
            // 110x90 bitmap with the shadow rectangle from (10,10) to (110,90), and its blur
            // radius is 110/2 = 55.
            int shadow = 10;
            targetBmp = Bitmap.createBitmap(src.getWidth() + shadow, src.getHeight() + shadow, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(targetBmp);
            Paint mShadow = new Paint();
            mShadow.setColor(Color.BLACK);
            mShadow.setMaskFilter(new BlurMaskFilter(targetBmp.getWidth() / 2, BlurMaskFilter.Blur.INNER));
            c.drawRect(shadow, shadow, targetBmp.getWidth(), targetBmp.getHeight(), mShadow);
            // Drawn after the shadow so the source covers it, leaving the shadow visible only
            // along the right and bottom edges.
            c.drawBitmap(src, 0, 0, null);
        }
        return targetBmp;
    }


    public static void unzip(File f, File destDir) throws IOException {
        // Anything already in destDir is removed first, so the result holds only this archive's
        // entries.
        deleteDirectoryRecursive(destDir);
        destDir.mkdirs();
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
            ZipEntry ze = null;
            for (; ; ) {
                ze = zis.getNextEntry();
                if (ze == null)
                    break;
                // Throws IOException for an entry that resolves outside destDir. Entries before it
                // have already been written.
                File eFile = entryFile(destDir, ze.getName());
                if (ze.isDirectory()) {
                    eFile.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can come before its
                // directory entry, or have none.
                eFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(eFile);
                CopyStream(zis, fos);
                fos.close();
            }
            zis.close();

        } catch (Exception ex) {
            FsLog.log(ex);
            throw ex;
        }
    }

    private static File entryFile(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is added so that a sibling such as /data/out2 does not pass for base
        // /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // A name that resolves to the base itself, such as ".", is allowed.
        if (!path.equals(base) && !path.startsWith(prefix))
            throw new IOException("Entry is outside of the target directory: " + name);
        return file;
    }

    public static void deleteDirectoryRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete fails on a directory that is not empty.
        // Deletion results are not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirectoryRecursive(child);
            }
        fileOrDirectory.delete();
    }

    public static void unGzip(File inpgzFile, File destTar) throws FileNotFoundException, IOException {
        // skip the header that unTar writes in front of each file
        byte tmp[] = new byte["xafFQpbEyPxDmWcBuw99abgaBn".getBytes().length];
        FileInputStream fis = new FileInputStream(inpgzFile);
        // The number of bytes skipped equals the byte length of the marker that unTar writes.
        // Decompression starts right after it.
        fis.read(tmp, 0, tmp.length);
        GZIPInputStream in = new GZIPInputStream(fis);
        FileOutputStream out = new FileOutputStream(destTar);
        CopyStream(in, out);
        in.close();
        out.close();
    }

    public static List<File> unTar(File inputFile, File outputDir)
            throws FileNotFoundException, IOException, ArchiveException {

        List<File> untaredFiles = new LinkedList<File>();
        InputStream is = new FileInputStream(inputFile);
        TarArchiveInputStream tarInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
                .createArchiveInputStream("tar", is);
        TarArchiveEntry entry = null;
        // The returned list holds every entry in archive order, directories included.
        while ((entry = tarInputStream.getNextEntry()) != null) {
            final File outputFile = entryFile(outputDir, entry.getName());
            if (entry.isDirectory()) {
                FsLog.log(String.format(
                        "Attempting to write output directory %s.",
                        outputFile.getAbsolutePath()));
                if (!outputFile.exists()) {
                    FsLog.log(String.format(
                            "Attempting to create output directory %s.",
                            outputFile.getAbsolutePath()));
                    // Only a directory that does not exist yet and cannot be created raises
                    // IllegalStateException.
                    if (!outputFile.mkdirs()) {
                        throw new IllegalStateException(
                                String.format("Couldn't create directory %s.",
                                        outputFile.getAbsolutePath()));
                    }
                }
            } else {
                FsLog.log(String.format("Creating output file %s.",
                        outputFile.getAbsolutePath()));
                outputFile.getParentFile().mkdirs();
                OutputStream outputFileStream = new FileOutputStream(outputFile);
                // Every extracted file starts with these marker bytes and then holds the entry's
                // contents.
                outputFileStream.write("xafFQpbEyPxDmWcBuw99abgaBn".getBytes());
                CopyStream(tarInputStream, outputFileStream);
                outputFileStream.close();
            }
            untaredFiles.add(outputFile);
        }
        tarInputStream.close();

        return untaredFiles;
    }

    public static void setTypeface(View view, Typeface t) {
        // TextView is checked first, so any EditText, which is a TextView, is handled by this
        // branch.
        if (view instanceof TextView) {
            TextView tv = ((TextView) view);
            tv.setTypeface(t);
        } else if (view instanceof EditText) {
            EditText et = (EditText) view;
            et.setTypeface(t);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Recurses through nested groups. Views of any other type are left unchanged.
            for (int i = 0; i < vg.getChildCount(); i++)
                setTypeface(vg.getChildAt(i), t);
        }
    }

    public static int findItemInArray(String[] arr, String item) {
        for (int i = 0; i < arr.length; i++) {
            // Returns the first matching index, or -1 when no element equals item.
            if (arr[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    public static int tryParseInt(String v, int defVal) {
        try {
            // A null string also throws NumberFormatException here, so it yields defVal.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static JSONArray applyAgeAndAdminFilter(JSONArray array, int maxAge, String field) {
        JSONArray rArray = null;
        if (array != null) {
            rArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // optString returns an empty string when the key is absent. The fallback key is
                // read only when the first one is absent or empty.
                String adminProp = array.optJSONObject(i).optString("admin_notes");
                if (adminProp == null || adminProp.length() == 0)
                    adminProp = array.optJSONObject(i).optString("field_admin_notes");


                if (adminProp != null && adminProp.contains("Approved")) {
                    // A missing or non-numeric value counts as 1. With maxAge 0 such an item is
                    // dropped, and with maxAge 1 or more it is kept.
                    int ageItem = tryParseInt(array.optJSONObject(i).optString(field), 1);
                    if (ageItem <= maxAge)
                        rArray.put(array.optJSONObject(i));
                }
            }
        }
        return rArray;
    }

    public static JSONArray applyOrder(JSONArray array, final String orderBy) {
        if (array != null) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            int i;
            for (i = 0; i < array.length(); i++)
                list.add(array.optJSONObject(i));

            // Sorts ascending by the integer value of orderBy, with non-numeric or missing values
            // as 0. Collections.sort is stable, so equal keys keep their input order.
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int aInt = tryParseInt(a.optString(orderBy), 0);
                    int bInt = tryParseInt(b.optString(orderBy), 0);

                    if (aInt > bInt)
                        return 1;
                    if (aInt < bInt)
                        return -1;
                    return 0;
                }
            });

            // A new array is built, so the input array is left in its original order.
            JSONArray rArray = new JSONArray();
            for (i = 0; i < list.size(); i++) {
                rArray.put(list.get(i));
            }
            return rArray;
        }
        return null;
    }


    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network.
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }


    public static String formatUrl(String url) {
        // Only spaces and '#' are escaped. Both patterns are literal characters, so replaceAll's
        // regex matching has no side effects here.
        return url.replaceAll(" ", "%20").replaceAll("#", "%23");
    }

    public static String buildCoverUrl(String imgUrl) {
        // Keeps the text after the last '/'. Without a slash, lastIndexOf gives -1, so the whole
        // string is kept. For "a/b/My Cover.jpg", Uri.encode yields "My%20Cover.jpg".
        String fName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        fName = Uri.encode(fName);

        return "http://covers.example/sites/default/files/styles/novel-cover/public/book_images/covers/" + fName;
    }

    public static JSONArray appendJSONArray(JSONArray arr1, JSONArray arr2) {
        // Elements are appended to arr1 itself, which is also returned.
        for (int i = 0; i < arr2.length(); i++)
            arr1.put(arr2.opt(i));
        return arr1;
    }

    public static JSONArray listToJSONArray(List<JSONObject> list) {
        JSONArray ja = new JSONArray();
        for (JSONObject o : list) {
            ja.put(o);
        }
        return ja;
    }

    public static List<JSONObject> jsonArrayToList(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optJSONObject(i));
        return list;
    }

    public static long getDirSize(File dir) {
        // total size of all files below dir, walked without recursion
        long result = 0;
        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();

        dirlist.push(dir);

        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            // a folder that is missing or cannot be read adds nothing
            if (fileList == null)
                continue;
            for (File f : fileList) {
                if (f.isDirectory())
                    dirlist.push(f);
                else
                    result += f.length();
            }
        }

        return result;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wfManager.getConnectionInfo();

        if (wifiinfo.getMacAddress() != null) {
            // Colons are removed and an underscore is prefixed, so "aa:bb:cc:dd:ee:ff" becomes
            // "_aabbccddeeff". Without a MAC address the result is the empty string.
            deviceId += "_" + wifiinfo.getMacAddress().replace(":", "");
        }
        return deviceId;
    }
}
