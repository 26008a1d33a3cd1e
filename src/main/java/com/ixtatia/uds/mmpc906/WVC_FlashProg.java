/*
 * Registers the MMPC906 bootloader descriptors with the UDS flash template, keyed by diagnostic
 * variant. A static initializer builds one large SWIL1 image from four part arrays. Two Swil
 * objects then wrap that same image with the same start address and CRC bytes, and differ only in
 * their signature bytes. initialize maps each development variant to the development Swil and each
 * production variant to the production Swil.
 */
package com.ixtatia.uds.mmpc906;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.Swil;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

import java.util.ArrayList;

/**
 * Template for MMPC906, current variants:<br>
 * - Development variants 0x8001 (32769) and 0x8101 (33025)<br>
 * - Production variants 0x0000 (0) and 0x0100 (256)<br>
 * Note:
 * <ul>
 *   <li>No difference in versions 0x8101 and 0x8001 (Rev_F)</li>
 * </ul>
 */
public final class WVC_FlashProg extends AbstractUdsFlashJobTemplate
{
   private static final int START_ADDRESS_SWIL1 = 0x40037280;
   /**
    * Four CRC bytes shared by the development and the production Swil below.
    */
   private static final int[] CRC_DATA_SWIL1 = new int[] { 0x71, 0xcc, 0x2d, 0x08 };
   private static final int[] SIG_DATA_SWIL1_DEVELOPMENT = new int[] { 0x2e, 0x51, 0xdc, 0x07, 0x3c, 0xe9,
                                                                       0xb6, 0x8a, 0x66, 0xcf, 0xa3, 0xbf,
                                                                       0x24, 0x7d, 0x71, 0xd0, 0xe9, 0xed,
                                                                       0xa5, 0x30 };

   /**
    * Used only by swil1Production, and this signature array is the only argument in which it
    * differs from swil1Development.
    */
   private static final int[] SIG_DATA_SWIL1_PRODUCTION = new int[] { 0x7a, 0xd1, 0x28, 0xb6, 0x97, 0x6f, 0xf3,
                                                                      0xb6, 0xf2, 0x5e, 0x55, 0x34, 0xf0, 0xe4,
                                                                      0x47, 0xb6, 0xf0, 0x6e, 0xb4, 0x3f };

   /**
    * Fixed capacity for the assembled image. The four parts together must fit, or arraycopy throws
    * IndexOutOfBoundsException and class initialization fails. Any entries past the last part stay
    * zero.
    */
   private static final int[] SWIL1 = new int[24180];
   // SWIL1 is assembled from its four parts
   static
   {
      System.arraycopy( BigSwilPart1.getSwil1Part1(), 0, SWIL1, 0, BigSwilPart1.getLength() );
      // Each part starts where the earlier parts end. For example, if part 1 held 6000 values and
      // part 2 held 7000, part 2 would land at offset 6000 and part 3 at offset 13000.
      System.arraycopy( BigSwilPart2.getSwil1Part2(), 0, SWIL1, BigSwilPart1.getLength(), BigSwilPart2.getLength() );
      System.arraycopy( BigSwilPart3.getSwil1Part3(), 0, SWIL1, BigSwilPart1.getLength() + BigSwilPart2.getLength(), BigSwilPart3.getLength() );
      System.arraycopy( BigSwilPart4.getSwil1Part4(), 0, SWIL1, BigSwilPart1.getLength() + BigSwilPart2.getLength() + BigSwilPart3.getLength(), BigSwilPart4.getLength() );
   }
   
   /**
    * Static initialization finishes before instance fields are set, so this Swil always receives
    * the fully assembled SWIL1. Both Swil fields are given the same array reference.
    */
   private final Swil swil1Development = new Swil( START_ADDRESS_SWIL1,
                                                   SWIL1,
                                                   CRC_DATA_SWIL1,
                                                   SIG_DATA_SWIL1_DEVELOPMENT );
   
   private final Swil swil1Production = new Swil( START_ADDRESS_SWIL1,
                                                       SWIL1,
                                                       CRC_DATA_SWIL1,
                                                       SIG_DATA_SWIL1_PRODUCTION );
   
   /**
    * Passes on CloneNotSupportedException, so any code creating this template must catch or
    * declare it.
    */
   public WVC_FlashProg() throws CloneNotSupportedException
   {
      super();
   }
   
   @Override
   public void initialize()
   {
      setEcuName( "MMPC906" );
      super.waitTimeHardwareReset = 1000;
      
      // A single list instance is handed to all four descriptors below, not one list per variant.
      ArrayList<ComParam> bootloaderComPar = new ArrayList<ComParam>();
      bootloaderComPar.add( new ComParam( "CP_P2Min", 11, new Long( 1000 ) ) );
      bootloaderComPar.add( new ComParam( "CP_RC78CompletionTimeout", 11, new Long( 30000000 ) ) );
      
      // Keys are the diagnostic variant numbers, and putting an existing key again replaces its
      // descriptor, so each variant must appear once. All four entries share CLASS_C and REV_F and
      // differ only in production status and Swil.
      diagVariants.put( new Integer( 0x8001 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_C,
                                                                         BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                                         swil1Development, bootloaderComPar,
                                                                         BootloaderDescriptor.Revision.REV_F ) );
      diagVariants.put( new Integer( 0x8101 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_C,
                                                                         BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                                         swil1Development, bootloaderComPar,
                                                                         BootloaderDescriptor.Revision.REV_F ) );
      diagVariants.put( new Integer( 0x0000 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_C,
                                                                         BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                                         swil1Production, bootloaderComPar,
                                                                         BootloaderDescriptor.Revision.REV_F ) );
      diagVariants.put( new Integer( 0x0100 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_C,
                                                                         BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                                         swil1Production, bootloaderComPar,
                                                                         BootloaderDescriptor.Revision.REV_F ) );
   }
   
   @Override
   public void setActiveLogicalBlock()
   {
      // Always selects logical block 0, whichever variant was matched.
      activeLogicalBlock = 0;
   }
}
