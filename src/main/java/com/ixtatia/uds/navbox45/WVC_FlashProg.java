/*
 * Registers two NAVBOX45 bootloader descriptors with the UDS flash template: production variant
 * 0x0100 and development variant 0x8100. Both use CLASS_CCC and REV_B. setActiveLogicalBlock
 * selects block 0.
 */
package com.ixtatia.uds.navbox45;

import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

public final class WVC_FlashProg extends AbstractUdsFlashJobTemplate
{
   
   @Override
   public void initialize()
   {
      setEcuName( "NAVBOX45" );
      
      // This four-argument constructor form passes null as its third argument and takes no
      // com-parameter list, unlike the MMPC906 and OBF2G templates.
      diagVariants.put( new Integer( 0x0100 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                                         BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                                         null,
                                                                         BootloaderDescriptor.Revision.REV_B ) );
      diagVariants.put( new Integer( 0x8100 ), new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                                         BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                                         null,
                                                                         BootloaderDescriptor.Revision.REV_B ) );
   }
   
    @Override
    public void setActiveLogicalBlock() 
    {
        activeLogicalBlock = 0;
    }
}
