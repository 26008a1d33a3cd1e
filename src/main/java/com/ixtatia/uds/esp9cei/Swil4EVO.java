package com.ixtatia.uds.esp9cei;

/**
 * Swil4EVO of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here; see BlankSwil.
 */
public final class Swil4EVO
{
    private Swil4EVO()
    {
    }

    public static long getStartAddressSwil4Evo()
    {
        return BlankSwil.START_ADDRESS;
    }

    public static int[] getSwil4Evo()
    {
        return BlankSwil.image();
    }

    public static int[] getCrcDataSwil4Evo()
    {
        return BlankSwil.crc();
    }

    public static int[] getSignatureDataDevelopmentSwil4Evo()
    {
        return BlankSwil.signature();
    }
}
