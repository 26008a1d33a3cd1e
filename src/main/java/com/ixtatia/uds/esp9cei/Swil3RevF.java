package com.ixtatia.uds.esp9cei;

import java.util.zip.CRC32;

/**
 * SWIL 3 Rev F of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here. The image is a short blank run of
 * 0xFF, the CRC is computed from it and the signature is all zero, so an ECU will reject it.
 * The start address is a placeholder too. Replace all of them with the real data.
 */
public final class Swil3RevF
{
    private static final long START_ADDRESS = 0x00000000L;

    /**
     * Blank image; not empty, since an empty download divides by zero.
     */
    private static final int[] SWIL = new int[] { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                                                  0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };

    /**
     * CRC-32 of SWIL as 4 byte values, high byte first, the form of CRC_DATA_SWIL1 in
     * uds/audio906 and uds/obf2g.
     */
    private static final int[] CRC_DATA = crc32( SWIL );

    /**
     * All-zero development signature of the 128 bytes SecurityClass.CLASS_CCC expects.
     */
    private static final int[] SIGNATURE_DEVELOPMENT = new int[128];

    /**
     * All-zero production signature of the 128 bytes SecurityClass.CLASS_CCC expects.
     */
    private static final int[] SIGNATURE_PRODUCTION = new int[128];

    private Swil3RevF()
    {
    }

    public static long getStartAddressSwil3RevF()
    {
        return START_ADDRESS;
    }

    public static int[] getSwil3RevF()
    {
        return (int[]) SWIL.clone();
    }

    public static int[] getCrcDataSwil3RevF()
    {
        return (int[]) CRC_DATA.clone();
    }

    public static int[] getSignatureDataDevelopmentSwil3RevF()
    {
        return (int[]) SIGNATURE_DEVELOPMENT.clone();
    }

    public static int[] getSignatureDataProductionSwil3RevF()
    {
        return (int[]) SIGNATURE_PRODUCTION.clone();
    }

    private static int[] crc32( int[] data )
    {
        CRC32 crc = new CRC32();
        for ( int i = 0; i < data.length; i++ )
            crc.update( data[i] & 0xFF );
        long value = crc.getValue();
        return new int[] { (int) ( value >>> 24 ) & 0xFF, (int) ( value >>> 16 ) & 0xFF,
                           (int) ( value >>> 8 ) & 0xFF, (int) value & 0xFF };
    }
}
