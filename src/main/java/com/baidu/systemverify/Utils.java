/*
 * Helpers for comma-separated hash lists whose lines hold a name, a size and a hash, plus SHA-1
 * hashing of files. The two readers turn such a stream into a map keyed by the first field, and
 * sha1 yields lowercase hex. WriteHashMapToFile writes FileInfo entries in the same three-field
 * layout that getHashInfoFromFile parses, so its output can be read back. WriteChangeHashMapToFile
 * writes plain key and value pairs. Errors are logged and swallowed rather than thrown.
 */
package com.baidu.systemverify;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Utils {

    public static final String TAG = Utils.class.getName();

    /**
     * Keeps the first and third fields and ignores the second; for example "a.so,1024,ab12" maps
     * "a.so" to "ab12", and a later line with the same name replaces the earlier one. If a line
     * has fewer than three fields, the exception is logged and the entries read so far are
     * returned.
     */
    public static HashMap<String, String> getSha1sFromFile(InputStream input) {
        Logger.d(TAG, "enter getSha1sFromFile()");
        HashMap<String, String> sha1s = new HashMap<String, String>();
        try {
            InputStreamReader in = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(in);
            String line = reader.readLine();
            // readLine gives null at end of stream, and isEmpty treats that like a blank line, so
            // reading stops at the first empty line or at the end.
            while (!TextUtils.isEmpty(line)) {
                String[] splits = line.split(",");
                sha1s.put(splits[0], splits[2]);
                // 读取下一行
                line = reader.readLine();
            }
            reader.close();
            in.close();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return sha1s;
    }


    /**
     * Same line format, but the second field is parsed as the size; a non-numeric size throws
     * NumberFormatException, which is logged, and the map holds only the earlier lines.
     */
    public static HashMap<String, FileInfo> getHashInfoFromFile(InputStream input) {
        Logger.d(TAG, "enter getSha1InfoFromFile()");
        HashMap<String, FileInfo> sha1s = new HashMap<String, FileInfo>();
        try {
            InputStreamReader in = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(in);
            String line = reader.readLine();
            while (!TextUtils.isEmpty(line)) {
                String[] splits = line.split(",");
                FileInfo info = new FileInfo();
                info.fileSize = Long.parseLong(splits[1]);
                info.fileHash = splits[2];
                sha1s.put(splits[0], info);
                // 读取下一行
                line = reader.readLine();
            }
            reader.close();
            in.close();
            Logger.d(TAG, "getSha1InfoFromFile success");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return sha1s;
    }


    /**
     * Returns a lowercase 40-character hex digest, or null if the file cannot be opened or read;
     * the stream is closed afterwards in either case.
     */
    public static String sha1(File file) {
        String rst = null;
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            // Reads in 512 KiB chunks, so large files are never held in memory at once.
            byte[] buf = new byte[1024 * 512];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
            rst = byte2hex(digest.digest());
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        return rst;
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a leading
     * zero: byte 0x0a gives "10a" and then "0a", and byte -1 masks to 255, giving "1ff" and then
     * "ff".
     */
    public static String byte2hex(byte[] bytes) {
        StringBuffer retString = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            retString.append(Integer.toHexString(0x100 + (bytes[i] & 0xff)).substring(1));
        }
        return retString.toString();
    }

    /**
     * Fields are package-private, so only code in this package reads or sets them.
     */
    static public class FileInfo {
        long   fileSize;
        String fileHash;
    }

    /**
     * Each entry becomes one "key,size,hash" line, in HashMap iteration order, which is
     * unspecified. A file created here is made readable by everyone and writable only by its
     * owner; an existing file keeps its permissions.
     */
    public static void WriteHashMapToFile(HashMap<String, FileInfo> mLastSourceHashMap, String pathLastUploadHashfile) {
        Logger.d(TAG, "enter WriteHashMapToFile()");
        File lastHashMapFile = new File(pathLastUploadHashfile);
        BufferedWriter writer = null;
        try {
            if (!lastHashMapFile.exists()) {
                lastHashMapFile.createNewFile();
                lastHashMapFile.setReadable(true, false);
                lastHashMapFile.setWritable(true, true);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        try {
            // FileWriter without append truncates the file first, so the map replaces any earlier
            // content.
            writer = new BufferedWriter(new FileWriter(lastHashMapFile));
            Iterator iter = mLastSourceHashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                FileInfo val = (FileInfo) entry.getValue();
                Logger.d(TAG, "WriteHashMapToFile key:" + key);
                writer.write(key + "," + val.fileSize + "," + val.fileHash + "\n");
            }
            Logger.d(TAG, "WriteHashMapToFile success");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            try {
                if (null != writer) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes each entry as a two-field "key,value" line, creating the file and setting permissions
     * the same way as WriteHashMapToFile and replacing any earlier content.
     */
    public static void WriteChangeHashMapToFile(HashMap<String, String> mChangeHashMap, String pathChangeHashfile) {
        Logger.d(TAG, "enter WriteChangeHashMapToFile()");
        File changeHashMapFile = new File(pathChangeHashfile);
        BufferedWriter writer = null;
        try {
            if (!changeHashMapFile.exists()) {
                changeHashMapFile.createNewFile();
                changeHashMapFile.setReadable(true, false);
                changeHashMapFile.setWritable(true, true);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        try {
            writer = new BufferedWriter(new FileWriter(changeHashMapFile));
            Iterator iter = mChangeHashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();
                writer.write(key + "," + val + "\n");
            }
            Logger.d(TAG, "  mChangeHashMap success");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            try {
                if (null != writer) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {

            }
        }
    }

}
