/*
 * Sets up the flash job for the ECU named CDRMJ09 through fields inherited from the template.
 * initialize sets the name, adds CP_P2Max with value 0 to comParams and registers two bootloader
 * descriptors in diagVariants. setActiveLogicalBlock always selects block 0.
 */
package com.ixtatia.uds.cdrmj09;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

import java.util.ArrayList;
import java.util.List;

public final class WVC_FlashProg extends AbstractUdsFlashJobTemplate
{
	public void initialize()
	{
		setEcuName("CDRMJ09");
		comParams.add(new ComParam("CP_P2Max", 11, new Long(0L)));

		ArrayList diagVariant = new ArrayList();
		diagVariant.add(new ComParam("CP_P2Min", 11, new Long(2000L)));
		// The descriptors under keys 0x8000 and 0x8001 are identical except for CP_P2Min, which is
		// 2000 in one and 20000 in the other.
		diagVariants.put(new Integer(0x8000), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.PRODUCTION, diagVariant, BootloaderDescriptor.Revision.REV_B));

		// A new list is created instead of clearing the old one, so the list handed to the first
		// descriptor is left untouched.
		diagVariant = new ArrayList();
		diagVariant.add(new ComParam("CP_P2Min", 11, new Long(20000L)));
		diagVariants.put(new Integer(0x8001), new BootloaderDescriptor(BootloaderDescriptor.SecurityClass.NONE, BootloaderDescriptor.ProductionStatus.PRODUCTION, diagVariant, BootloaderDescriptor.Revision.REV_B));
	}

	public void setActiveLogicalBlock()
	{
		activeLogicalBlock = 0;
	}
}
