package com.ixtatia.uds.esp9cei;

/**
 * Swil2Old of the ESP9CEI bootloader, used by WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here; see BlankSwil.
 */
public final class Swil2Old
{
    private Swil2Old()
    {
    }

    public static long getStartAddressSwil2Old()
    {
        return BlankSwil.START_ADDRESS;
    }

    public static int[] getSwil2Old()
    {
        return BlankSwil.image();
    }

    public static int[] getCrcDataSwil2Old()
    {
        return BlankSwil.crc();
    }

    public static int[] getSignatureDataProductionSwil2Old()
    {
        return BlankSwil.signature();
    }
}
