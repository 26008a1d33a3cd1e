package com.ixtatia.uds.esp9cei;

import java.util.zip.CRC32;

/**
 * Placeholder data shared by the SWIL classes of this package (Swil1MtOld, Swil2Old, Swil3RevF,
 * Swil4EVO, Swil5EVO): the real loader images cannot be had here. The image is a short blank run
 * of 0xFF (not empty, since an empty download divides by zero), the CRC is computed from it and
 * the signature is all zero, so an ECU will reject it. The start address is a placeholder too.
 */
final class BlankSwil
{
    static final long START_ADDRESS = 0x00000000L;

    private BlankSwil()
    {
    }

    static int[] image()
    {
        int[] swil = new int[16];
        java.util.Arrays.fill( swil, 0xFF );
        return swil;
    }

    /**
     * CRC-32 of the image as 4 byte values, high byte first, the form of CRC_DATA_SWIL1 in
     * uds/audio906 and uds/obf2g.
     */
    static int[] crc()
    {
        CRC32 crc = new CRC32();
        int[] data = image();
        for ( int i = 0; i < data.length; i++ )
            crc.update( data[i] & 0xFF );
        long value = crc.getValue();
        return new int[] { (int) ( value >>> 24 ) & 0xFF, (int) ( value >>> 16 ) & 0xFF,
                           (int) ( value >>> 8 ) & 0xFF, (int) value & 0xFF };
    }

    /**
     * All-zero signature of the 128 bytes SecurityClass.CLASS_CCC expects.
     */
    static int[] signature()
    {
        return new int[128];
    }
}
