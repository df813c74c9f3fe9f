/*
 * Copies the app's two databases and its config file between the database directory and the files
 * directory to back them up, restore them and delete them, and reads byte ranges from files.
 * Backup copies sit in the files directory under names prefixed by addZixPrefix, so
 * restoreBackupFiles only has data once backupDatabasesAndConfig has run. readFileRange validates
 * the file and range, then leaves the reading to readStreamFully.
 */
package app.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupFileHelper {
    public static String addZixPrefix(String fileName) {
        return "zix_" + fileName;
    }

    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        // Streams are buffered at 32 KB and copied in 4 KB chunks; try-with-resources closes both,
        // flushing the output, on return or on an IOException. An existing destination is
        // truncated and overwritten.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(sourceFile), 32768);
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile), 32768)) {
            byte[] buffer = new byte[4096];
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    return;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    public static boolean migrateToDatabase(Context context, String fileName) {
        File sourceFile = context.getFileStreamPath(fileName);
        File destinationFile = context.getDatabasePath(fileName);
        if (!sourceFile.exists()) {
            return false;
        }
        // Any existing database of that name is removed first so the copy replaces it; the source
        // is deleted only after the copy succeeds, so on an IOException it stays in place and
        // false is returned.
        context.deleteDatabase(fileName);
        try {
            copyFile(sourceFile, destinationFile);
            deleteFileIfExists(sourceFile);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void backupDatabasesAndConfig(Context context) {
        // The three copies share one try, so the first failure skips the rest: if mobptn.db does
        // not exist, its FileNotFoundException means no backup file is written at all, and the
        // exception is swallowed.
        try {
            copyFile(context.getDatabasePath("mobptn.db"), context.getFileStreamPath(addZixPrefix("backup_mobptn.db")));
            copyFile(context.getDatabasePath("zix_common.db"), context.getFileStreamPath(addZixPrefix("backup_common.db")));
            copyFile(context.getFileStreamPath("zix_config.xml"), context.getFileStreamPath(addZixPrefix("backup_config.xml")));
        } catch (IOException e) {
        }
    }

    public static void deleteDatabaseIfExists(Context context, String databaseName) {
        if (context.getDatabasePath(databaseName).exists()) {
            context.deleteDatabase(databaseName);
        }
    }

    public static byte[] readFileRange(File file, int startOffset, int readLength) throws IOException {
        if (!file.exists()) {
            throw new RuntimeException(file + ": file not found");
        } else if (!file.isFile()) {
            throw new RuntimeException(file + ": not a file");
        } else if (!file.canRead()) {
            throw new RuntimeException(file + ": file not readable");
        } else {
            long fileLength = file.length();
            // The range check runs only when the length fits in an int. A readLength of -1 means
            // read to the end, e.g. a 100-byte file with offset 10 reads 90 bytes, while offset 95
            // with length 10 throws "file too short".
            if (Integer.MAX_VALUE >= fileLength) {
                int maxReadLength = (int) fileLength;
                if (readLength == -1) {
                    readLength = maxReadLength - startOffset;
                }
                if (startOffset + readLength > maxReadLength) {
                    throw new RuntimeException(file + ": file too short");
                }
            }
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // skip may skip fewer bytes than asked, so the loop repeats with the remainder
                // until the whole offset is consumed.
                while (startOffset > 0) {
                    long bytesToSkip = startOffset;
                    long skippedBytes = fileInputStream.skip(bytesToSkip);
                    if (skippedBytes == -1) {
                        throw new RuntimeException(file + ": unexpected EOF");
                    }
                    startOffset = (int) (bytesToSkip - skippedBytes);
                }
                return readStreamFully(fileInputStream, readLength);
            }
        }
    }

    public static byte[] readStreamFully(InputStream inputStream, int readLength) throws IOException {
        byte[] data = new byte[readLength];
        int totalRead = 0;
        while (readLength > 0) {
            // read may return fewer bytes than requested, so each pass fills from totalRead onward
            // and asks only for what is still missing; a readLength of 0 returns an empty array
            // without reading.
            int read = inputStream.read(data, totalRead, readLength);
            if (read == -1) {
                throw new RuntimeException("unexpected EOF");
            }
            totalRead += read;
            readLength -= read;
        }
        return data;
    }

    public static void deleteBackupFiles(Context context) {
        deleteFileIfExists(context.getFileStreamPath(addZixPrefix("backup_mobptn.db")));
        deleteFileIfExists(context.getFileStreamPath(addZixPrefix("backup_common.db")));
        deleteFileIfExists(context.getFileStreamPath(addZixPrefix("backup_config.xml")));
    }

    public static void deleteFileIfExists(File file) {
        if (file.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            file.delete();
        }
    }

    public static void deleteDataFiles(Context context) {
        // Removes the config file, both databases and the journal file beside each database; every
        // step checks for existence first, so missing files are simply skipped.
        deleteFileIfExists(context.getFileStreamPath(addZixPrefix("config.xml")));
        deleteDatabaseIfExists(context, "mobptn.db");
        deleteFileIfExists(context.getDatabasePath("mobptn.db-journal"));
        deleteDatabaseIfExists(context, "zix_common.db");
        deleteFileIfExists(context.getDatabasePath("zix_common.db-journal"));
    }

    public static void restoreBackupFiles(Context context) {
        try {
            // The source stream opens before the destination, so a missing backup file throws
            // before the live file is truncated; as with the backup, the first failure skips the
            // later copies and is swallowed.
            copyFile(context.getFileStreamPath(addZixPrefix("backup_mobptn.db")), context.getDatabasePath("mobptn.db"));
            copyFile(context.getFileStreamPath(addZixPrefix("backup_common.db")), context.getDatabasePath("zix_common.db"));
            copyFile(context.getFileStreamPath(addZixPrefix("backup_config.xml")), context.getFileStreamPath(addZixPrefix("config.xml")));
        } catch (IOException e) {
        }
    }
}
