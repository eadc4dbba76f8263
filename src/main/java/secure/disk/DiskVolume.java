/*
 * Reads the boot sector of the attached storage through a device driver to work out a FAT volume
 * layout, and writes and reads 512-byte file headers. mountVolume finds the boot sector, either at
 * sector 0 or through the first used partition entry. It decodes the layout fields into static
 * variables, rejects unusable geometry and preloads 1 MiB that starts after the reserved sectors.
 * The header methods place a fixed marker and the file length in a random-filled block and pass
 * the block through the driver's header and buffer transforms.
 */
package secure.disk;

import device.DeviceDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class DiskVolume {
    public DeviceDriver driver;

    public DiskVolume() {
        driver = new DeviceDriver();

        new ConstructorTag((byte) 0);
        new ConstructorTag((byte) 0);
    }

    /**
     * Boot sector geometry is static and so shared by every instance; each mountVolume overwrites
     * it.
     */
    private static short bytesPerSector;
    private static short sectorsPerCluster;
    private static short reservedSectors;
    private static byte fatCount;
    private static short rootEntries;
    private static short totalSectors16;
    private static short sectorsPerFat16;
    private static int totalSectors32;
    private static int sectorsPerFat32;
    private static int fatSectors;
    private static int totalSectors;
    private static short rootDirSectors;
    private static int dataSectors;
    private static int dataStart;
    private static int clusterCount;
    private static byte partitionType;
    private static byte[] sectorBuffer = new byte[512];
    private static int partitionStart;

    /**
     * Returns -1 for a missing boot signature, a zero sector or cluster size, a volume under 4085
     * clusters, or sectors over 512 bytes; otherwise returns 0.
     */
    public final synchronized int mountVolume() {
        int i1;
        int k;
        i1 = 446;
        k = 0;

        driver.readSectors(0, sectorBuffer, 512L);
        driver.readSectors(0, sectorBuffer, 512L);
        // boot sector signature 0x55 0xAA
        if (sectorBuffer[510] != 85 || sectorBuffer[511] != -86)
            return -1;

        // Offset 450 is the type byte of the first partition table entry, which starts at 446. For
        // types 1, 4, 6, 11, 12 and 14 the partition table is searched; any other value, including
        // 0, treats sector 0 as the boot sector with start 0.
        switch (sectorBuffer[450]) {
            case 0:
                if (sectorBuffer[54] == 70 && sectorBuffer[55] == 65 && sectorBuffer[56] == 84) {
                    k = 0;
                    break;
                }
            default:
                k = 0;
                break;
            case 1:
            case 4:
            case 6:
            case 11:
            case 12:
            case 14:
                k = -1;
                break;
        }
        if (k == -1) {
            // take the start sector of the first used partition table entry
            do {
                // Entries are 16 bytes long, with the type at +4 and a little-endian start sector
                // at +8, and the scan covers the four entries at 446, 462, 478 and 494. For
                // example, the bytes 00 08 00 00 at +8 give start 2048, which is then read as the
                // boot sector.
                if (sectorBuffer[i1 + 4] != 0) {
                    k = ((sectorBuffer[i1 + 8 + 3] & 0xff) << 24) +
                            ((sectorBuffer[i1 + 8 + 2] & 0xff) << 16) +
                            ((sectorBuffer[i1 + 8 + 1] & 0xff) << 8) +
                            (sectorBuffer[i1 + 8] & 0xff);

                    driver.readSectors(k, sectorBuffer, 512L);
                    break;
                }
                i1 += 16;
            } while (i1 != 510);
        }
        // Fields are little-endian: the bytes 00 02 at offsets 11 and 12 give 512 bytes per
        // sector.
        bytesPerSector = (short) ((sectorBuffer[11] & 0xff) + ((sectorBuffer[12] & 0xff) << 8));
        sectorsPerCluster = (short) (sectorBuffer[13] & 0xff);
        reservedSectors = (short) ((sectorBuffer[14] & 0xff) + ((sectorBuffer[15] & 0xff) << 8));
        fatCount = sectorBuffer[16];
        rootEntries = (short) ((sectorBuffer[17] & 0xff) + ((sectorBuffer[18] & 0xff) << 8));
        totalSectors16 = (short) ((sectorBuffer[19] & 0xff) + ((sectorBuffer[20] & 0xff) << 8));
        sectorsPerFat16 = (short) ((sectorBuffer[22] & 0xff) + ((sectorBuffer[23] & 0xff) << 8));
        totalSectors32 = (sectorBuffer[32] & 0xff) + ((sectorBuffer[33] & 0xff) << 8) + ((sectorBuffer[34] & 0xff) << 16) + ((sectorBuffer[35] & 0xff) << 24);
        sectorsPerFat32 = (sectorBuffer[36] & 0xff) + ((sectorBuffer[37] & 0xff) << 8) + ((sectorBuffer[38] & 0xff) << 16) + ((sectorBuffer[39] & 0xff) << 24);
        // A nonzero 16-bit FAT size selects type 1, where the 16-bit sector total is used unless
        // it is 0. Otherwise type 2 uses the 32-bit FAT size and the 32-bit total.
        if (sectorsPerFat16 != 0) {
            partitionType = 1;
            fatSectors = sectorsPerFat16;
            if (totalSectors16 != 0)
                totalSectors = totalSectors16 & 0xffff;
            else
                totalSectors = totalSectors32;
        } else {
            partitionType = 2;
            fatSectors = sectorsPerFat32;
            totalSectors = totalSectors32;
        }

        if (bytesPerSector == 0 || sectorsPerCluster == 0)
            return -1;
        // Each root entry is 32 bytes, so 512 entries in 512-byte sectors take 32 sectors. For
        // example, 1000000 total sectors minus 4 reserved, 2 FATs of 250 and 32 root sectors
        // leaves 999464 data sectors, which is 249866 clusters at 4 sectors per cluster.
        rootDirSectors = (short) ((rootEntries << 5) / bytesPerSector);
        dataSectors = totalSectors - (reservedSectors + fatSectors * fatCount + rootDirSectors);
        dataStart = k + reservedSectors;
        clusterCount = dataSectors / sectorsPerCluster;
        // Only type 1 is reclassified: under 4085 clusters it becomes 0 and is rejected, and any
        // larger count, including the example above, keeps type 1.
        if (partitionType != 2)
            if (clusterCount < 4085)
                partitionType = 0;
            else if (clusterCount < 65525L)
                partitionType = 1;
        if (partitionType == 0)
            return -1;
        // The start is the partition start plus the reserved sectors; flushBuffer reads 1 MiB,
        // which is 2048 sectors of 512 bytes, from there into dataBuffer.
        partitionStart = dataStart;
        flushBuffer();

        for (int index = 0; index < 20; ++index) {
            cacheSlots[index] = new CacheSlot((byte) 0);
            new ConstructorTag((byte) 0);
        }

        // Sectors larger than the 512-byte buffers are refused, although the geometry has already
        // been stored by this point.
        if (bytesPerSector > 512)
            return -1;

        new ArrayList();

        return 0;
    }

    private static CacheSlot cacheSlots[] = new CacheSlot[20];

    private static byte dataBuffer[] = new byte[0x100000];

    private synchronized void flushBuffer() {
        driver.readSectors(partitionStart, dataBuffer, 0x100000L);
    }

    /**
     * b must hold at least 512 bytes. Random bytes fill it, the marker overwrites the start, and
     * the file length follows as 8 big-endian bytes, so 1000 becomes 00 00 00 00 00 00 03 E8. The
     * block passes through both transforms and is written whole; the method returns false only if
     * the write throws.
     */
    public final boolean writeHeader(byte[] b, FileOutputStream fileoutputstream, File file) {
        boolean written = false;
        (new Random()).nextBytes(b);
        System.arraycopy("SecurePro Encrypted File (c) Example Hardware Inc".getBytes(), 0, b, 0, "SecurePro Encrypted File (c) Example Hardware Inc".getBytes().length);
        long l = file.length();
        int i1 = "SecurePro Encrypted File (c) Example Hardware Inc".getBytes().length;
        b[i1++] = (byte) (int) (l >> 56 & 255L);
        b[i1++] = (byte) (int) (l >> 48 & 255L);
        b[i1++] = (byte) (int) (l >> 40 & 255L);
        b[i1++] = (byte) (int) (l >> 32 & 255L);
        b[i1++] = (byte) (int) (l >> 24 & 255L);
        b[i1++] = (byte) (int) (l >> 16 & 255L);
        b[i1++] = (byte) (int) (l >> 8 & 255L);
        b[i1++] = (byte) (int) (l & 255L);
        driver.transformHeader(b, 512);
        driver.transformBuffer(b, 512L);
        try {
            fileoutputstream.write(b, 0, 512);
            written = true;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return written;
    }

    /**
     * Reads one 512-byte block and applies the same two transforms in the same order as
     * writeHeader. A read error returns 0 at once. On a marker mismatch the stream is closed and 0
     * is returned; otherwise the next 8 bytes are decoded big-endian, so 00 … 03 E8 gives 1000.
     */
    public final long readHeader(byte[] b, FileInputStream fileinputstream, File file) {
        long l = 0L;
        byte[] marker = new byte["SecurePro Encrypted File (c) Example Hardware Inc".getBytes().length];
        try {
            fileinputstream.read(b, 0, 512);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return l;
        }
        driver.transformHeader(b, 512);
        driver.transformBuffer(b, 512L);
        System.arraycopy(b, 0, marker, 0, "SecurePro Encrypted File (c) Example Hardware Inc".getBytes().length);
        if (!Arrays.equals(marker, "SecurePro Encrypted File (c) Example Hardware Inc".getBytes()))
            try {
                fileinputstream.close();
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();
            }
        else {
            int i1 = "SecurePro Encrypted File (c) Example Hardware Inc".getBytes().length;
            l = ((long) (b[i1] & 0xff) << 56) +
                    ((long) (b[i1 + 1] & 0xff) << 48) +
                    ((long) (b[i1 + 2] & 0xff) << 40) +
                    ((long) (b[i1 + 3] & 0xff) << 32) +
                    ((long) (b[i1 + 4] & 0xff) << 24) +
                    ((long) (b[i1 + 5] & 0xff) << 16) +
                    ((long) (b[i1 + 6] & 0xff) << 8) +
                    (long) (b[i1 + 7] & 0xff);
            // A length below 1 or above the file's size is decoded again as 4 big-endian bytes
            // from the same offset; that value is computed as an int and then widened.
            if (l > file.length() || l < 1L)

                l = ((b[i1] & 0xff) << 24) +
                        ((b[i1 + 1] & 0xff) << 16) +
                        ((b[i1 + 2] & 0xff) << 8) +
                        (b[i1 + 3] & 0xff);
        }
        return l;
    }
}
