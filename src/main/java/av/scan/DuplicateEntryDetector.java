/*
 * Flags a ZIP or APK archive whose central directory lists the same entry name more than once.
 * hasDuplicateEntries first checks the file suffix. It then finds the end-of-central-directory
 * record by scanning backward from the end of the file, walks the central directory headers in
 * order collecting each name, and reports the detection name when a set of those names is smaller
 * than the list. Multi-byte fields are read little-endian, as ZIP stores them.
 */
package av.scan;

import com.belnelor.engine.ScannerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;

public class DuplicateEntryDetector extends ScannerBase {

    private final String detectionName = "Exploit/Android.MasterKey.A";

    /**
     * Little-endian, so bytes 0x34 then 0x12 give 0x1234. Masking drops sign extension, keeping
     * the result in 0 to 65535.
     */
    public static int readUnsignedShort(final byte[] rgTemp, int nOffset) {
        int nShort = 0;

        nShort = (rgTemp[nOffset + 1] << 8) & 0xFF00;
        nShort |= (rgTemp[nOffset]) & 0x00FF;

        return nShort;
    }

    /**
     * Assembles four little-endian bytes. For example, 50 4b 05 06 reads as 0x06054b50.
     */
    public static int readInt(final byte[] rgTemp, int nOffset) {
        int nRet = 0;

        nRet = (rgTemp[nOffset + 3] << 24) & 0xFF000000;
        nRet |= (rgTemp[nOffset + 2] << 16) & 0x00FF0000;
        nRet |= (rgTemp[nOffset + 1] << 8) & 0x0000FF00;
        nRet |= (rgTemp[nOffset]) & 0x000000FF;

        return nRet;
    }

    private int findCentralDirectoryOffset(final File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        final int EOCD_SIGNATURE = 0x06054b50;
        final int EOCD_SIZE = 22;
        int nOffset = 0;

        int fileLen = (int) file.length();
        // Tries start positions from fileLen - 22 down to 1, so the first match is the record
        // nearest the end. A file of 22 bytes or fewer is never checked and yields 0.
        for (int i = EOCD_SIZE; i < fileLen; i++) {
            byte[] data = new byte[EOCD_SIZE];
            raf.seek(fileLen - i);
            raf.read(data, 0, EOCD_SIZE);
            if (readInt(data, 0) == EOCD_SIGNATURE) {
                nOffset = readInt(data, 16); //offset of start of central directory with respect to the starting disk number
                break;
            }
        }

        raf.close();
        return nOffset;
    }

    public String hasDuplicateEntries(final String targetPath) throws IOException {
        final File target = new File(targetPath);
        if (!target.exists()) {
            throw new IOException("File Not Found Exception");
        }

        if (!target.getName().endsWith(".apk") && !target.getName().endsWith(".zip")) {
            throw new IOException("Not Available File Extension");
        }

        int nOffset = findCentralDirectoryOffset(target);
        // 0 means no record was found. A directory really starting at offset 0 is treated the same
        // way.
        if (nOffset == 0) {
            throw new IOException("Not Available Format");
        }

        InputStream is = new FileInputStream(target);
        final int CENTRAL_DIR_SIZE = 46;
        is.skip(nOffset);

        byte[] cacheEntries = new byte[512];
        long skipped = 1;
        int numOffset = 28; //offset of the file name length field
        ArrayList<String> entries = new ArrayList<String>();
        while (skipped > 0) {
            // Reads the first 34 of the 46 fixed header bytes, enough to reach the name, extra and
            // comment length fields at offsets 28, 30 and 32.
            is.read(cacheEntries, 0, CENTRAL_DIR_SIZE - 12);
            if (readInt(cacheEntries, 0) != 0x02014b50) { //NOT central directory header
                break;
            }
            int nameLen = readUnsignedShort(cacheEntries, numOffset);
            int extraLen = readUnsignedShort(cacheEntries, numOffset + 2);
            int commentLen = readUnsignedShort(cacheEntries, numOffset + 4);

            // The remaining 12 bytes hold the disk number, attributes and local header offset. A
            // skip of 0 ends the loop.
            skipped = is.skip(12); //skip the rest of the header up to the file name
            // Reuses the 512-byte buffer for names that fit in it and allocates only for longer
            // ones.
            byte[] nameBytes = (nameLen <= cacheEntries.length) ? cacheEntries : new byte[nameLen];
            is.read(nameBytes, 0, nameLen);
            String entryName = new String(nameBytes, 0, nameLen);
            entries.add(entryName);
            is.skip(extraLen + commentLen);
        }
        is.close();

        //check entries
        String result = null;
        // Duplicates collapse in the set. For example, names a, b, a give a list of 3 and a set of
        // 2, so the archive is flagged.
        HashSet<String> set = new HashSet<String>(entries);
        if (set.size() < entries.size()) {
            result = getDetectionName();
        }

        return result;
    }

    protected String getDetectionName() {
        return this.detectionName;
    }
}
