/*
 * Registers bootloader descriptors for the ESP9CEI flash job in the inherited diagVariants map,
 * keyed by integers. Seven Swil objects are built once per instance from static getters for start
 * address, data, CRC data and signature data. initialize() pairs each of them with a security
 * class, a production status, a revision and one shared parameter list. Several keys reuse the
 * same Swil object. setActiveLogicalBlock() fixes the active logical block at zero for every
 * variant.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.Swil;
import com.ixtatia.uds.AbstractUdsFlashJobTemplate;

import java.util.ArrayList;

/**
 * Adds no flashing logic of its own; it only overrides initialize() and setActiveLogicalBlock() to
 * fill inherited fields.
 */
public final class WVC_FlashProg
               extends AbstractUdsFlashJobTemplate
{
    // swil files

	private final Swil swil1MtOldDevelopment =
        new Swil( Swil1MtOld.getStartAddressSwil1MtOld(),
                  Swil1MtOld.getSwil1MtOld(),
                  Swil1MtOld.getCrcDataSwil1MtOld(),
                  Swil1MtOld.getSignatureDataDevelopmentSwil1MtOld() );

	/**
	 * Only a production form of this image is built; it serves both key 32770 and key 1 in
	 * initialize().
	 */
	private final Swil swil2OldProduction =
        new Swil( Swil2Old.getStartAddressSwil2Old(),
                  Swil2Old.getSwil2Old(),
                  Swil2Old.getCrcDataSwil2Old(),
                  Swil2Old.getSignatureDataProductionSwil2Old() );

	/**
	 * Development-signed form of the RevF image, used only by key 36866.
	 */
	private final Swil swil3RevFDevelopment =
        new Swil( Swil3RevF.getStartAddressSwil3RevF(),
                  Swil3RevF.getSwil3RevF(),
                  Swil3RevF.getCrcDataSwil3RevF(),
                  Swil3RevF.getSignatureDataDevelopmentSwil3RevF() );

	/**
	 * Built from the same address, data and CRC getters as the development form above and differs
	 * only in the signature getter it calls; keys 0 and 2 both use it.
	 */
	private final Swil swil3RevFProduction =
        new Swil( Swil3RevF.getStartAddressSwil3RevF(),
                  Swil3RevF.getSwil3RevF(),
                  Swil3RevF.getCrcDataSwil3RevF(),
                  Swil3RevF.getSignatureDataProductionSwil3RevF() );

	/**
	 * Development form only; it is registered under key 37634 alone.
	 */
	private final Swil swil4EvoDevelopment =
        new Swil( Swil4EVO.getStartAddressSwil4Evo(),
                  Swil4EVO.getSwil4Evo(),
                  Swil4EVO.getCrcDataSwil4Evo(),
                  Swil4EVO.getSignatureDataDevelopmentSwil4Evo() );

	/**
	 * Used by key 33538, while key 770 takes the production counterpart below.
	 */
	private final Swil swil5EvoDevelopment =
        new Swil( Swil5EVO.getStartAddressSwil5Evo(),
                  Swil5EVO.getSwil5Evo(),
                  Swil5EVO.getCrcDataSwil5Evo(),
                  Swil5EVO.getSignatureDataDevelopmentSwil5Evo() );

	private final Swil swil5EvoProduction =
        new Swil( Swil5EVO.getStartAddressSwil5Evo(),
                  Swil5EVO.getSwil5Evo(),
                  Swil5EVO.getCrcDataSwil5Evo(),
                  Swil5EVO.getSignatureDataProductionSwil5Evo() );



    /**
     * The body is empty because Java runs the Swil field initializers above before it, so every
     * Swil exists by the time construction ends.
     */
    public WVC_FlashProg()
           throws CloneNotSupportedException
    {
    }

    /**
     * Each put only reads the Swil fields and swilParams, so the order of the entries carries no
     * dependency between them.
     */
    @Override public void initialize()
    {
        setEcuName( "ESP9CEI" );

        // These timing values are set once on the job rather than per descriptor, so every key in
        // diagVariants shares them.
        networkMessageTransmissionTime = 150L;
        waitTimeHardwareReset = 1000;

        // A single list holding one ComParam is built here, and the same instance is passed to all
        // ten descriptors below.
        ArrayList<ComParam> swilParams = new ArrayList<ComParam>();
        swilParams.add( new ComParam( "CP_StMinOverride", 
                                      11, 
                                      new Long(2500L) ) );

        // Keys 32768 and 32769 get descriptors built from identical arguments: CLASS_CCC,
        // DEVELOPMENT, the old MT development Swil and REV_B.
        diagVariants.put( new Integer(32768), 
                          new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                    BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                    swil1MtOldDevelopment,
                                                    swilParams,
                                                    BootloaderDescriptor.Revision.REV_B ) );

         diagVariants.put( new Integer(32769), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                     swil1MtOldDevelopment,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_B ) );

        // Same Swil object as key 1, but with revision REV_F instead of REV_B.
        diagVariants.put( new Integer(32770), 
                          new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                    BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                    swil2OldProduction,
                                                    swilParams,
                                                    BootloaderDescriptor.Revision.REV_F ) );

        diagVariants.put( new Integer(36866), 
                          new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                    BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                    swil3RevFDevelopment,
                                                    swilParams,
                                                    BootloaderDescriptor.Revision.REV_F ) );

        // Keys 0 and 2 share swil3RevFProduction and differ only in revision, REV_B here and REV_F
        // at key 2.
        diagVariants.put( new Integer(0), 
                          new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                    BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                    swil3RevFProduction,
                                                    swilParams,
                                                    BootloaderDescriptor.Revision.REV_B ) );

         diagVariants.put( new Integer(1), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                     swil2OldProduction,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_B ) );

    	 diagVariants.put( new Integer(2), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                     swil3RevFProduction,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_F ) );

    	 // The three EVO-based keys all use REV_F, and only 770 among them is PRODUCTION.
    	 diagVariants.put( new Integer(770), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.PRODUCTION,
                                                     swil5EvoProduction,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_F ) );

    	 diagVariants.put( new Integer(33538), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                     swil5EvoDevelopment,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_F ) );

    	 // The Swil4 image appears only here, in its development form.
    	 diagVariants.put( new Integer(37634), 
                           new BootloaderDescriptor( BootloaderDescriptor.SecurityClass.CLASS_CCC,
                                                     BootloaderDescriptor.ProductionStatus.DEVELOPMENT,
                                                     swil4EvoDevelopment,
                                                     swilParams,
                                                     BootloaderDescriptor.Revision.REV_F ) );
    }

    /**
     * Overrides the template hook with a constant, so the active block is zero whichever
     * diagVariants key applies.
     */
    @Override public void setActiveLogicalBlock()
    {
        activeLogicalBlock = 0;
    }
}
