package com.ixtatia.kwp.esp906;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.kwp.AbstractKwpFlashJob;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Class for phase1 of the flash process, after the pattern of kwp/asg906/WVC_FlashProg.
 * WVC_FlashProg2 extends it for phase 2.
 * <p>
 * Placeholders, not known for this ECU:
 * <ul>
 *   <li>The variant keys 0x0000 and 0x0100. The key is bytes 5 and 6 of the 1A 9E answer, and
 *   AbstractKwpFlashJob reads bit 0 of byte 5 as production status (0 = Serienstand), so the
 *   even key is taken as production and the odd one as development.</li>
 *   <li>The security class CLASS_C. No esp906 code names one; AbstractKwpFlashJob checks only
 *   CLASS_C (20-byte signature, also the example of its checkMemoryRoutine) and CLASS_CCC
 *   (128 bytes).</li>
 *   <li>The global com parameter CP_Cs = 0 and the tool supplier identification 0x00, taken
 *   over from asg906.</li>
 * </ul>
 * No SWIL is given, since none can be had; the descriptors have none, so both SWIL steps are
 * skipped.
 */
public class WVC_FlashProg1 extends AbstractKwpFlashJob
{

  /**
   * Constructor.
   * @throws CloneNotSupportedException Exception aus der Superklasse.
   */
  public WVC_FlashProg1() throws CloneNotSupportedException
  {
    super();
  }

  /**
   * A new table on every call; Integer keys built from bytes 5 and 6 of the 1A 9E answer.
   */
  public Hashtable getDiagVariants()
  {
    Hashtable diagVariants = new Hashtable();
    BootloaderDescriptor serie = new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.CLASS_C, BootloaderDescriptor.ProductionStatus.PRODUCTION, null);
    diagVariants.put(new Integer(0x0000), serie);

    BootloaderDescriptor entwicklung = new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.CLASS_C, BootloaderDescriptor.ProductionStatus.DEVELOPMENT, null);
    diagVariants.put(new Integer(0x0100), entwicklung);
    return diagVariants;
  }

  public ArrayList getGlobalComParamSet()
  {
    ArrayList cp = new ArrayList();

    // The only global communication parameter this job supplies.
    cp.add(new ComParam("CP_Cs", 11, new Long(0)));
    return cp;
  }

  public byte getToolSupplierIdentification()
  {
    return (byte)0x00;
  }

  public String getEcuName()
  {
    return "ESP906";
  }

}
