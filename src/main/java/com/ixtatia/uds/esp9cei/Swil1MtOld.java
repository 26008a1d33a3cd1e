package com.ixtatia.uds.esp9cei;

/**
 * Swil1MtOld of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here; see BlankSwil.
 */
public final class Swil1MtOld
{
    private Swil1MtOld()
    {
    }

    public static long getStartAddressSwil1MtOld()
    {
        return BlankSwil.START_ADDRESS;
    }

    public static int[] getSwil1MtOld()
    {
        return BlankSwil.image();
    }

    public static int[] getCrcDataSwil1MtOld()
    {
        return BlankSwil.crc();
    }

    public static int[] getSignatureDataDevelopmentSwil1MtOld()
    {
        return BlankSwil.signature();
    }
}
