/*
 * Defines a flash job for one ECU on top of AbstractUdsFlashJobTemplate by filling inherited state
 * rather than adding flash logic. One Swil is built from a fixed start address, a byte table and
 * CRC bytes. Four diagnostic variants share it, and each maps to a development bootloader
 * descriptor with no security class and revision REV_F. initialize sets the ECU name, adds one
 * communication parameter and registers those variants. setActiveLogicalBlock selects block 0, and
 * subclasses can override it.
 */
package com.ixtatia.uds.audio906;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.Swil;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

@SuppressWarnings("unchecked")
public class WVC_FlashProg extends AbstractUdsFlashJobTemplate {

  /**
   * Written in hex so the 32-bit pattern is kept; as a Java int this value is negative, since it
   * is above Integer.MAX_VALUE.
   */
  private final static int START_ADDRESS_SWIL1 = 0xFFF80000;
  
  /**
   * Four byte-sized values held as ints, passed to the Swil as its CRC data.
   */
  private final static int[] CRC_DATA_SWIL1 = {0xFA, 0xCE, 0xFF, 0x38};
  /**
   * Content of the Swil, one byte value per int in the range 0 to 255, given to Swil together with
   * the start address and CRC data.
   */
  private final static int[] SWIL1 =
  {1,0,114,41,255,248,0,20,255,248,0,62,255,248,0,68,255,248,0,204,77,240,224,0,230,240,13,0,32,0,
   129,66,77,40,102,108,110,67,176,140,45,97,98,12,34,40,137,1,224,1,129,226,230,240,102,108,45,97,
   77,244,0,107,224,0,0,11,129,66,72,240,224,0,108,67,129,66,81,66,20,24,93,66,94,67,177,46,100,211,
   101,12,62,220,37,88,143,50,224,68,177,39,100,227,98,12,34,40,137,1,160,43,224,69,233,170,216,135,
   105,156,218,135,219,135,61,226,137,31,101,147,225,85,117,214,40,145,42,17,231,48,40,81,117,42,40,
   81,117,214,42,17,102,195,45,113,176,202,100,211,98,12,34,40,139,9,176,223,100,211,102,12,224,12,
   70,128,96,99,7,190,55,220,175,226,109,115,82,194,224,65,28,40,129,194,226,240,98,44,160,1,45,33,
   129,194,72,244,0,107,72,240,234,255,232,170,106,173,93,68,104,140,94,66,107,67,236,0,217,109,82,
   179,66,1,60,34,137,37,81,181,65,75,52,225,144,0,52,160,139,29,215,102,98,131,225,85,114,246,39,
   129,102,179,41,17,100,227,39,33,101,209,46,81,176,145,101,209,98,12,34,40,139,13,231,240,103,124,
   46,113,102,225,98,209,54,32,139,3,126,2,125,2,175,219,124,1,224,98,160,2,129,178,224,97,129,178,
   27,232,96,209,129,188,96,225,129,190,72,244,0,107,47,134,47,150,47,166,47,182,47,198,47,214,47,230,
   127,248,5,0,32,0,222,81,224,152,69,40,231,0,96,12,228,3,108,83,129,230,96,83,209,77,98,115,114,16,
   66,0,104,17,6,45,54,128,139,81,68,16,119,1,143,245,113,2,214,72,234,12,212,72,102,97,219,72,118,1,
   47,178,36,97,105,109,102,109,96,225,118,255,27,82,123,8,129,65,238,1,104,13,160,56,31,97,110,236,
   109,227,125,255,96,131,136,2,141,2,102,211,86,241,54,232,70,8,97,242,102,108,98,99,114,47,66,0,96,
   195,4,45,98,99,114,48,66,0,2,45,96,163,103,227,126,1,71,128,66,24,100,76,50,76,96,195,49,124,66,24,
   17,33,98,99,114,45,118,46,66,0,70,0,4,45,2,109,102,179,100,76,54,124,66,24,50,76,114,1,33,33,96,45,
   85,17,69,128,96,163,77,128,38,82,96,211,13,190,61,92,38,210,98,236,50,147,139,196,0,57,127,8,110,
   246,109,246,108,246,107,246,106,246,105,246,0,11,104,246,75,240,96,83,201,128,109,3,238,0,107,99,
   108,67,81,181,65,75,98,193,96,35,201,128,61,0,137,8,96,227,136,1,137,3,135,45,139,243,175,242,238,
   1,160,1,0,41,0,57,75,244,0,107,47,230,214,16,97,67,229,0,55,97,144,0,212,15,238,12,101,92,96,227,98,
   83,66,128,96,35,6,78,49,98,139,3,117,1,98,92,50,112,139,243,110,246,5,123,32,0,10,170,32,0,5,84,255,
   248,3,20,32,0,0,158,255,248,3,4,32,0,0,88,255,248,3,12,255,248,3,16,255,248,3,24,78,240,191,213,110,
   67,98,12,34,40,137,26,101,35,117,255,224,12,69,128,215,12,97,115,113,8,214,12,96,83,4,30,62,72,52,
   97,144,0,50,64,139,1,46,232,139,9,224,12,119,4,66,128,96,35,5,126,117,255,46,88,139,1,160,1,0,57,224,
   1,78,244,0,107,255,248,3,16,255,248,3,12,0,81,0,82,0,89};

  /**
   * Built once per job instance and shared by every descriptor in initialize; the Swil's fourth
   * argument is null.
   */
  private final Swil swil1Development = new Swil(START_ADDRESS_SWIL1, SWIL1,  CRC_DATA_SWIL1, null);

  /**
   * Passes on the CloneNotSupportedException that the superclass constructor declares.
   */
  public WVC_FlashProg() throws CloneNotSupportedException {
    super();
  }

  @Override
  public final void initialize() {
    
    setEcuName("AUDIO906");
    // Appends to the inherited comParams collection; the name and both numbers go to ComParam
    // unchanged.
    comParams.add(new ComParam("CP_RC78CompletionTimeout", 11, 30000000L));
    
    // Keys are diagnostic variant numbers. Each of the four puts creates its own descriptor with
    // the same settings and the same shared Swil, and a repeated key would replace the earlier
    // entry.
    diagVariants.put(new Integer(0x8200), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.DEVELOPMENT, swil1Development, null,BootloaderDescriptor.Revision.REV_F));
    diagVariants.put(new Integer(0x8300), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.DEVELOPMENT, swil1Development, null,BootloaderDescriptor.Revision.REV_F));
    diagVariants.put(new Integer(0x0200), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.DEVELOPMENT, swil1Development, null,BootloaderDescriptor.Revision.REV_F));
    diagVariants.put(new Integer(0x0300), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.DEVELOPMENT, swil1Development, null,BootloaderDescriptor.Revision.REV_F));
  }

  /**
   * Sets the inherited activeLogicalBlock to 0; WVC_FlashProgBT overrides this to select block 1.
   */
  @Override
  public void setActiveLogicalBlock() {
    activeLogicalBlock = 0x00;
  }
  
 
}
