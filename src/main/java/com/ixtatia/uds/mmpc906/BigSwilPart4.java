package com.ixtatia.uds.mmpc906;

/**
 * Part 4 of 4 of the SWIL1 image of the MMPC906 bootloader, copied together in the static
 * initialiser of WVC_FlashProg.
 * <p>
 * Placeholder: the real loader image cannot be had here. The part is a short blank run of
 * 0xFF; the rest of the 24180-entry SWIL1 stays zero, and CRC_DATA_SWIL1 and the signatures in
 * WVC_FlashProg do not match it. Replace it with the real data.
 */
public final class BigSwilPart4
{
   /**
    * Blank image part; not empty, since an empty download divides by zero.
    */
   private static final int[] SWIL1_PART4 = new int[] { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                                                         0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };

   private BigSwilPart4()
   {
   }

   public static int[] getSwil1Part4()
   {
      return SWIL1_PART4.clone();
   }

   /**
    * Entries of this part that are copied; the four lengths together must not exceed 24180.
    */
   public static int getLength()
   {
      return SWIL1_PART4.length;
   }
}
