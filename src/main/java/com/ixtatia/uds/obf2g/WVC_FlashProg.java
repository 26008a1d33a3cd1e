/*
 * Registers one OBF2G bootloader descriptor with the UDS flash template: diagnostic variant
 * 0x0000, development status, security class NONE and REV_B. Its Swil wraps an inline SWIL1 table
 * placed at start address 512, with four CRC bytes and no signature data. initialize also sets the
 * ECU name, two inherited timing fields and a single com parameter. setActiveLogicalBlock selects
 * block 0.
 */
package com.ixtatia.uds.obf2g;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.Swil;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

import java.util.ArrayList;

public final class WVC_FlashProg extends AbstractUdsFlashJobTemplate
{
   private static final int START_ADDRESS_SWIL1 = 512;
   private static final int[] CRC_DATA_SWIL1 = new int[] { 74, 175, 101, 0 };

   /**
    * Unlike MMPC906, the image is a single inline array, so no static assembly step is needed. Its
    * length is simply the number of values in the literal.
    */
   private static final int[] SWIL1 = new int[] {
    9,0,101,8,2,12,2,60,2,68,2,178,135,137,135,137,138,151,111,4,111,5,158,254,2,230,30,
    199,24,32,158,254,2,230,30,170,128,158,231,1,198,24,32,158,225,1,39,9,158,254,2,166,8,
    231,5,111,4,167,3,129,137,138,151,111,4,111,5,129,135,137,167,251,182,120,158,231,5,
    158,254,6,166,64,231,31,158,254,6,175,8,205,4,163,149,175,0,205,4,230,158,254,6,158,
    230,4,231,27,158,230,3,231,26,158,230,2,231,25,158,230,1,231,24,158,254,6,111,4,111,
    5,198,24,37,164,16,161,16,38,7,69,24,37,246,170,16,247,158,230,7,158,238,6,205,3,157,
    158,254,6,158,206,4,39,9,158,254,6,230,5,170,64,231,5,158,230,5,183,120,167,7,129,135,
    137,167,247,137,138,151,230,17,238,16,191,244,158,254,10,231,29,182,244,231,28,158,
    254,10,175,8,205,4,163,149,175,0,205,4,230,158,254,10,158,230,4,231,27,158,230,3,231,
    26,158,230,2,231,25,158,230,1,231,24,158,254,10,111,4,111,5,158,254,10,230,15,158,231,
    8,230,14,158,231,7,230,13,158,231,6,230,12,158,231,5,198,24,37,164,16,161,16,38,7,69,
    24,37,246,170,16,247,182,120,158,231,9,32,53,158,230,11,158,238,10,173,115,158,254,10,
    110,1,243,110,0,242,110,0,241,110,0,240,175,24,205,4,113,158,254,10,108,29,38,2,108,
    28,69,0,0,53,240,69,0,1,53,242,149,175,4,205,4,138,149,175,4,205,4,208,39,8,158,254,
    10,158,206,4,39,187,158,230,9,183,120,158,254,10,158,206,4,39,11,158,254,10,230,5,170,
    96,231,5,32,27,158,254,10,230,31,161,37,38,18,32,7,158,254,10,158,206,18,253,198,24,37,
    164,64,161,64,38,240,167,11,129,135,137,158,254,1,158,206,18,253,158,254,1,175,24,205,
    4,163,166,14,205,4,174,182,243,183,120,158,254,1,230,27,238,26,205,4,248,69,4,83,205,
    4,87,182,243,190,242,137,138,151,137,139,158,254,3,158,206,28,246,138,136,215,128,0,
    158,254,1,230,31,199,24,38,69,24,37,246,170,128,247,157,157,157,157,198,24,37,164,32,
    161,32,38,18,69,24,37,246,170,32,247,158,254,1,166,7,231,5,111,4,32,25,198,24,37,164,
    16,161,16,38,19,69,24,37,246,170,16,247,158,254,1,166,8,231,5,111,4,167,2,129,158,254,
    1,230,31,161,37,38,25,32,7,158,254,1,158,206,18,253,198,24,37,165,128,39,242,32,16,158,
    254,1,158,206,18,253,198,24,37,164,64,161,64,38,240,32,208,0,0,63,255,135,182,243,228,3,
    183,243,182,242,228,2,183,242,182,241,228,1,183,241,182,240,244,183,240,134,129,135,230,
    3,187,243,231,3,230,2,185,242,231,2,230,1,185,241,231,1,246,185,240,247,134,129,135,230,
    3,176,243,231,3,230,2,178,242,231,2,230,1,178,241,231,1,246,178,240,247,134,129,126,240,
    126,241,126,242,126,243,175,252,129,77,39,30,161,8,37,16,78,242,243,78,241,242,78,240,241,
    63,240,160,8,38,237,129,52,240,54,241,54,242,54,243,75,246,129,125,38,18,109,1,38,8,
    109,2,38,4,109,3,39,6,135,133,164,123,132,134,129,94,240,94,241,94,242,94,243,175,252,
    129,183,243,78,244,242,32,4,183,243,191,242,63,241,63,240,129
   };
   
   /**
    * Built with null signature data, unlike both MMPC906 Swil objects; only CRC_DATA_SWIL1
    * accompanies the image.
    */
   private final Swil swil1Development = new Swil( START_ADDRESS_SWIL1,
                                                   SWIL1,
                                                   CRC_DATA_SWIL1,
                                                   null );
   
   /**
    * Passes on CloneNotSupportedException, so callers must catch or declare it.
    */
   public WVC_FlashProg() throws CloneNotSupportedException
   {
      super();
   }
   
   @Override
   public void initialize()
   {
      setEcuName( "OBF2G" );
      // Sets inherited timing fields before any descriptor is registered. MMPC906 sets only
      // waitTimeHardwareReset and leaves networkMessageTransmissionTime as inherited.
      networkMessageTransmissionTime = 150;
      waitTimeHardwareReset = 1000;
      
      // Holds only one com parameter, CP_StMinOverride, in contrast to the two bootloader
      // parameters of MMPC906.
      ArrayList<ComParam> flashComPar = new ArrayList<ComParam>();
      flashComPar.add( new ComParam( "CP_StMinOverride", 11, new Long( 2500 ) ) );
      
      // Only variant 0x0000 is mapped, so any other diagnostic variant finds no entry in
      // diagVariants. Here 0x0000 is registered as DEVELOPMENT, whereas MMPC906 registers its
      // 0x0000 as PRODUCTION.
      diagVariants.put( new Integer( 0x0000 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.NONE,
                                                                         BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                                         swil1Development,
                                                                         flashComPar,
                                                                         BootloaderDescriptor.Revision.REV_B) );
   }
   
    @Override
    public void setActiveLogicalBlock() 
    {
        // Always selects logical block 0.
        activeLogicalBlock = 0;
    }
}
