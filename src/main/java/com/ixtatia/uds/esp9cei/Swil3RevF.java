package com.ixtatia.uds.esp9cei;

/**
 * Swil3RevF of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here; see BlankSwil.
 */
public final class Swil3RevF
{
    private Swil3RevF()
    {
    }

    public static long getStartAddressSwil3RevF()
    {
        return BlankSwil.START_ADDRESS;
    }

    public static int[] getSwil3RevF()
    {
        return BlankSwil.image();
    }

    public static int[] getCrcDataSwil3RevF()
    {
        return BlankSwil.crc();
    }

    public static int[] getSignatureDataDevelopmentSwil3RevF()
    {
        return BlankSwil.signature();
    }

    public static int[] getSignatureDataProductionSwil3RevF()
    {
        return BlankSwil.signature();
    }
}
