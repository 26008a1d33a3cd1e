package com.ixtatia.uds.esp9cei;

/**
 * Swil5EVO of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here; see BlankSwil.
 */
public final class Swil5EVO
{
    private Swil5EVO()
    {
    }

    public static long getStartAddressSwil5Evo()
    {
        return BlankSwil.START_ADDRESS;
    }

    public static int[] getSwil5Evo()
    {
        return BlankSwil.image();
    }

    public static int[] getCrcDataSwil5Evo()
    {
        return BlankSwil.crc();
    }

    public static int[] getSignatureDataDevelopmentSwil5Evo()
    {
        return BlankSwil.signature();
    }

    public static int[] getSignatureDataProductionSwil5Evo()
    {
        return BlankSwil.signature();
    }
}
