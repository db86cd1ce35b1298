/*
 * Encrypts text and JPEG-compressed bitmaps with AES-CBC and writes them to app-private or
 * external files, then reads and decrypts them again. Writes run encryptText or encryptBytes,
 * which Base64-encode the ciphertext before it is saved, and reads reverse those steps. The key is
 * rebuilt for every call by hashing native key material made from the package name and the
 * device's Android ID. A separate method decrypts article text with a native key and IV instead.
 * Other helpers move or delete directory trees and extract zip archives, including zips nested
 * inside them. Failures are reported to AnalyticsManager and come back as "" or null rather than
 * exceptions.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GenericFileUtils {
    private static final String CHARSET = "UTF-8";
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * The device-bound encrypt and decrypt both use this transformation. With AES's 16-byte
     * blocks, padding always adds 1 to 16 bytes, so ciphertext length is the next multiple of 16
     * above the input length, e.g. 20 bytes in gives 32 out.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    /**
     * encrypt and decrypt share this one fixed IV, so a change here makes every previously stored
     * file unreadable.
     */
    private static final byte[] ivBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static {
        // Runs when the class is first used, so the native methods below are bound before any key
        // or IV is requested.
        System.loadLibrary("native_utils");
    }

    private static native String getArticleDecryptionKey();

    private static native String getArticleDecryptionVector();

    /**
     * Builds key material natively from four strings; getEncryptionKeyBytes passes them in a
     * different order from their part numbers.
     */
    private static native String getEncryptionKey(String part1, String part2, String part3, String part4);

    /**
     * Hashes the native key material with SHA-256 into 32 bytes, which gives an AES-256 key. It is
     * rebuilt on every encrypt and decrypt call rather than cached.
     */
    private static SecretKeySpec generateEncryptionKey() throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] encryptionKey = getEncryptionKeyBytes();
        md.update(encryptionKey, 0, encryptionKey.length);
        byte[] key = md.digest();
        return new SecretKeySpec(key, "AES");
    }

    // Key material is built natively from the package name segments and the device's Android ID
    private static byte[] getEncryptionKeyBytes() {
        String packageName = GenericMagDataHolder.getSharedInstance().getPackageName();
        String androidID = Settings.Secure.getString(GenericMagDataHolder.getSharedInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The split needs at least two segments, because splitId[1] is read unconditionally. For a
        // package "com.example.app", part1 is "com", part2 is "example" and part3 is "app". For a
        // two-segment name, part3 falls back to the Android ID, the same value as part4.
        String[] splitId = packageName.split("\\.");
        String part1 = splitId[0];
        String part2 = splitId[1];
        String part3 = (splitId.length > 2) ? splitId[2] : androidID;
        String part4 = androidID;

        return getEncryptionKey(part3, part2, part4, part1).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the ciphertext as one Base64 line, since NO_WRAP adds no line breaks. That matters
     * because the readers join lines without separators, and decryptText decodes with NO_WRAP.
     */
    private static String encryptText(String text) {
        try {
            byte[] textBytes = text.getBytes(CHARSET);
            byte[] encryptedBytes = encrypt(textBytes);
            String base64EncodedString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            return base64EncodedString;
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        catch(OutOfMemoryError e) {
            Log.d("OOM during text encryption", e.getMessage() != null ? e.getMessage() : "");
        }
        // An empty result on failure makes both save helpers skip the write, so an existing file
        // is left as it was.
        return "";
    }

    private static byte[] encryptBytes(byte[] bytes) {
        try {
            byte[] encryptedBytes = encrypt(bytes);
            // NO_PADDING drops the trailing '=' characters but still lets Android wrap lines.
            // decryptBytes must decode with the same flag and skips the line breaks.
            byte[] base64EncodedBytes = Base64.encode(encryptedBytes, Base64.NO_PADDING);
            return base64EncodedBytes;
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        catch(OutOfMemoryError e) {
            Log.d("OOM during image encryption", e.getMessage() != null ? e.getMessage() : "");
        }
        return null;
    }

    private static byte[] encrypt(byte[] textBytes) throws BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        SecretKeySpec key = generateEncryptionKey();
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
        return cipher.doFinal(textBytes);
    }

    /**
     * Nothing is written when data is empty, which is how a failed encryption avoids overwriting
     * an existing file with nothing. MODE_PRIVATE replaces any previous content of the file.
     */
    private static void saveFileInInternalStorage(Context context, String filename, String data) {
        if (Utils.isEmptyString(data))
            return;
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Uses the platform default charset, which is enough here because Base64 output is
            // plain ASCII.
            fos.write(data.getBytes());
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    public static void saveEncryptedDataInPrivateStorage(Context context, String filename, String content) {
        String encryptedData = encryptText(content);
        saveFileInInternalStorage(context, filename, encryptedData);
    }

    /**
     * The work is handed to Utils.executeTask, and the listener is posted to the main looper
     * afterwards. onDataSaved fires even when encryption or the write failed, so it only signals
     * completion.
     */
    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String filename, String content, SaveFileCallback listener) {
        Utils.executeTask(() -> {
            String encryptedData = encryptText(content);
            saveFileInInternalStorage(context, filename, encryptedData);

            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if(listener != null) {
                    listener.onDataSaved();
                }
            });
        });
    }

    private static void saveFileInExternalStorage(String filepath, String filename, String content) {
        if (Utils.isEmptyString(content))
            return;
        File dirFile = new File(filepath);
        if (!dirFile.exists()) {
            // The result of mkdirs is not checked, so a directory that cannot be created surfaces
            // as an IOException from FileWriter and is reported.
            dirFile.mkdirs();
        }

        String completePath = filepath + File.separatorChar + filename;
        try (FileWriter writer = new FileWriter(completePath)) {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    public static void saveEncryptedDataInExternalStorage(String filepath, String filename, String content) {
        String encryptedContent = encryptText(content);
        saveFileInExternalStorage(filepath, filename, encryptedContent);
    }

    /**
     * The bitmap is compressed to JPEG at quality 50 before encryption, so the file holds
     * re-encoded, lossy pixels rather than the original bitmap data.
     */
    public static void saveEncryptedBitmapToFile(Bitmap bitmap, File dstFile) {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] encryptedData = encryptBytes(stream.toByteArray());
            // When encryption fails, nothing is opened for writing, so any existing dstFile stays
            // intact.
            if (encryptedData == null) {
                return;
            }
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile))) {
                bos.write(encryptedData);
                bos.flush();
            }
        } catch (IOException e) {
            // A partly written file would later pass as the page's thumbnail.
            dstFile.delete();
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    /**
     * Reverses encryptText: Base64 decode, AES decrypt with the device key, then UTF-8 decode. Any
     * failure, including text stored under another key, yields "" after being reported.
     */
    public static String decryptText(String text) {
        try {
            byte[] encryptedBytes = Base64.decode(text, Base64.NO_WRAP);
            byte[] textBytes = decrypt(encryptedBytes);
            String decryptedText = new String(textBytes, CHARSET);
            return decryptedText;
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        catch(OutOfMemoryError e) {
            Log.d("OOM during text decryption", e.getMessage() != null ? e.getMessage() : "");
        }
        return "";
    }

    private static byte[] decryptBytes(byte[] bytes) {
        try {
            // The flag must match encryptBytes.
            byte[] encryptedBytes = Base64.decode(bytes, Base64.NO_PADDING);
            return decrypt(encryptedBytes);
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        catch(OutOfMemoryError e) {
            Log.d("OOM during image decryption", e.getMessage() != null ? e.getMessage() : "");
        }
        return null;
    }

    private static byte[] decrypt(byte[] textBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec key = generateEncryptionKey();
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
        return cipher.doFinal(textBytes);
    }

    public static String readFileFromExternalStorage(String localStoragePath, String fileName) {
        return readFileFromExternalStorage(localStoragePath + File.separatorChar + fileName);
    }

    /**
     * Lines are joined with their line breaks removed. That is harmless for NO_WRAP Base64 content
     * but changes any multi-line plain text. A missing or unreadable file gives "".
     */
    public static String readFileFromExternalStorage(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        String data = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))){
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            data = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a file from the app's private files directory the same way, returning "" when it is
     * missing or unreadable.
     */
    private static String readFileFromInternalStorage(Context context, String fileName) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(context.openFileInput(fileName));
             BufferedReader reader = new BufferedReader(inputStreamReader)){
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike the internal-storage variant, an empty read is passed straight to decryptText.
     */
    public static String readEncryptedFileFromExternalStorage(String localStoragePath, String fileName) {
        String content = readFileFromExternalStorage(localStoragePath, fileName);
        String decryptedContent = decryptText(content);
        return decryptedContent;
    }

    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        String content = readFileFromInternalStorage(context, fileName);

        // A missing or empty file returns "" before decryption is attempted.
        if(Utils.isEmptyString(content))
            return "";

        String decryptedContent = decryptText(content);
        return decryptedContent;
    }

    /**
     * Delivers the decrypted text, or "" on failure, to the listener on the main looper after the
     * work runs through Utils.executeTask.
     */
    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String fileName, ReadFileCallback listener) {
        Utils.executeTask(() -> {
            String decryptedContent = readEncryptedFileFromInternalStorage(context, fileName);

            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if(listener != null) {
                    listener.onReturnData(decryptedContent);
                }
            });
        });
    }

    /**
     * Reads the file written by saveEncryptedBitmapToFile and returns the decrypted JPEG bytes, or
     * null when decryption fails.
     */
    public static byte[] readEncryptedBytesFromFile(File objFile) {
        // The length is taken up front to size the buffer for the pre-API-26 path. On API 26 and
        // later, readAllBytes replaces that buffer with its own array.
        int size = (int) objFile.length();
        byte[] bytes = new byte[size];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                bytes = Files.readAllBytes(objFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(objFile)) {
                fileInputStream.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return decryptBytes(bytes);
    }

    /**
     * Uses a scheme separate from the device-bound one: standard Base64 and a key and IV from
     * native code, so its input does not depend on this device. The IV string must encode to 16
     * UTF-8 bytes and the key to 16, 24 or 32 bytes, otherwise init throws and "" is returned.
     */
    public static String decodeAndDecryptText(String text) {
        try {
            byte[] encryptedBytes =  Base64.decode(text, Base64.DEFAULT);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(getArticleDecryptionVector().getBytes(StandardCharsets.UTF_8));
            // For AES, PKCS5 and PKCS7 padding produce the same bytes, so only the key and IV
            // differ from the device-bound scheme.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecretKeySpec secretKeySpec = new SecretKeySpec(getArticleDecryptionKey().getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] decryptedBytes =  cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        catch(OutOfMemoryError e) {
            Log.d("OOM during text decryption", e.getMessage() != null ? e.getMessage() : "");
        }
        return "";
    }

    public static void deleteFileIfExists(String filePath, String filename) {
        File file = new File(filePath, filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Moves by copying each file and deleting the source, not by renaming. destDir is created
     * before sourceDir is validated, so it can exist even when an exception is thrown.
     */
    public static void moveDirectory(File sourceDir, File destDir){
        if (!destDir.exists()){
            destDir.mkdirs();
        }

        if (!sourceDir.exists()){
            throw new IllegalArgumentException("sourceDir does not exist");
        }

        if (sourceDir.isFile() || destDir.isFile()){
            throw new IllegalArgumentException("Either sourceDir or destDir is not a directory");
        }
        copyDirectoryImpl(sourceDir, destDir);
    }

    /**
     * Files are handled in listing order. Subdirectories go back through moveDirectory, so each
     * level is validated and emptied the same way.
     */
    private static void copyDirectoryImpl(File sourceDir, File destDir){
        File[] files = sourceDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files){
                if (f.isDirectory()){
                    File childDir = new File(destDir, f.getName());
                    Log.d("CREATED DIR: ", childDir.getAbsolutePath());
                    childDir.mkdir();
                    moveDirectory(f, childDir);
                } else {
                    File destFile = new File(destDir, f.getName());
                    copySingleFile(f, destFile);
                    // The source is deleted only if the copy exists with the same length. A short
                    // or failed copy leaves the original in place.
                    if (destFile.exists() && destFile.length() == f.length()) {
                        f.delete();
                    }
                }
            }
        }
        // This succeeds only when sourceDir is empty, so a directory with any file that was kept,
        // or that could not be deleted, stays.
        sourceDir.delete();
    }

    /**
     * Failures are only printed, and the caller detects them by comparing file lengths.
     */
    private static void copySingleFile(File sourceFile, File destFile){
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("COPY FILE: ", sourceFile.getAbsolutePath() + " TO: " + destFile.getAbsolutePath());

        try (FileChannel input = new FileInputStream(sourceFile).getChannel();
             FileChannel output = new FileOutputStream(destFile).getChannel()) {

            // A single transferTo call can move fewer bytes than requested. The length check in
            // copyDirectoryImpl keeps the source whenever that happens.
            input.transferTo(0, input.size(), output);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first and returns false at the first failure, leaving the remaining
     * siblings in place. A path that does not exist also returns false, because delete fails on
     * it.
     */
    public static boolean deleteFolderRecursively(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    boolean success = deleteFolderRecursively(child.getAbsolutePath());
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // A directory can only be deleted once all its children are gone, which is why children
        // are handled first.
        return file.delete();
    }

    /**
     * Extracts every entry under unzippedFile. Each entry ending in ".zip" is then extracted into
     * a folder named after it and deleted. A failure on one entry is reported and the rest
     * continue, while an error opening the archive ends the whole extraction.
     */
    public static void unZipRecursive(File zippedFile, File unzippedFile) {
        Log.d("Unzipping", zippedFile.getName());
        try (ZipFile zip = new ZipFile(zippedFile, ZipFile.OPEN_READ)){
            // Only the parent is created here. unzippedFile itself appears when the first entry's
            // parent directories are made.
            unzippedFile.getParentFile().mkdirs();
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                // With unzippedFile "/data/out", the entry "../x.txt" resolves to "/data/x.txt"
                // and is skipped. The trailing separator in the check also rejects a sibling such
                // as "/data/output/x.txt".
                File destFile = new File(unzippedFile, currentEntry);

                // skip entries that would be written outside the destination directory
                if (!destFile.getCanonicalPath().startsWith(unzippedFile.getCanonicalPath() + File.separator)) {
                    Log.d("Unable to extract entry:", currentEntry);
                    continue;
                }

                destFile.getParentFile().mkdirs();

                if (entry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    // Data is copied in 2048-byte chunks, writing only the count that each read
                    // returned.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile), 2048)) {
                        try (BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry))) {
                            int currentByte;
                            // establish buffer for writing file
                            byte[] data = new byte[2048];

                            // write the current file to disk
                            while ((currentByte = bis.read(data, 0, 2048)) != -1) {
                                bos.write(data, 0, currentByte);
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                        Log.d("Unable to extract entry:", entry.getName());
                    }
                }

                // An entry "issue.zip" written to out/issue.zip is extracted into out/issue, since
                // the last four characters are cut. The match is case-sensitive, so ".ZIP" entries
                // stay packed.
                if (currentEntry.endsWith(".zip")) {
                    // found a zip file, unZipRecursive it recursively
                    unZipRecursive(destFile, new File(destFile.getPath().substring(0, destFile.getPath().length() - 4)));
                    // then, delete zip
                    boolean deleted = destFile.delete();
                    // A zip that cannot be deleted is only logged, and its extracted folder is
                    // kept.
                    if(!deleted)
                        Log.d("Unzipping", "Could not delete zip");
                }
            }
        } catch(Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            Log.d("Failed to successfully unzip:", zippedFile.getName());
        }
    }
}
