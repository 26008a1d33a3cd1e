package com.ixtatia.common.flash;

import com.ixtatia.common.ComParam;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Describes one bootloader for flashing: security class, signature key type, up to two SWILs,
 * communication parameters and revision. Fields that a constructor does not set keep their
 * defaults.
 */
public class BootloaderDescriptor {

	/**
	 * Starts as Long.MIN_VALUE, with only the top bit set, until setSecurityAccessKey stores a
	 * key.
	 */
	private long securityAccessKey = 0x8000000000000000L;
	private SecurityClass securityClass;
	private String secAccessDllName;
	private ProductionStatus signatureKeyType;

	// Enthält alle SWIL Daten des Bootloaders
	private Swil[] swil = new Swil[2];
	/**
	 * Raw list whose elements toString reads as ComParam. The caller's list is kept by reference,
	 * so later changes by the caller show here.
	 */
	private ArrayList comParamSet;
	private boolean useCrc = true;
	private int keyLength = 4;
	/**
	 * Stays null unless a constructor or setRevision supplies it.
	 */
	private Revision revision;

    public BootloaderDescriptor() {
    }
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 * 
	 * @param securityClass
	 * @param signatureKeyType
	 * @param swil
	 * @param comParamSet
	 * @param revision
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			Swil swil, ArrayList comParamSet, Revision revision){
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		// Slot 0 takes the given SWIL, which may be null. Slot 1 is cleared, so getSwil2 returns
		// null until setSwil2 is called.
		this.swil[0] = swil;
		this.swil[1] = null;
		this.comParamSet = comParamSet;
		this.revision = revision;
	}
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 * @param dllName - not used
	 * @param securityClass
	 * @param signatureKeyType
	 * @param swil
	 * @param comParamSet
	 */
	public BootloaderDescriptor(String dllName, SecurityClass securityClass,
			ProductionStatus signatureKeyType, Swil swil, ArrayList comParamSet){
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		this.swil[0] = swil;
		this.swil[1] = null;
		this.comParamSet = comParamSet;
		this.revision = null;
	}

	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 *
	 * @param securityClass
	 * @param signatureKeyType
	 * @param swil
	 * @param comParamSet
	 * @param revision
	 * @throws CloneNotSupportedException
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			Swil[] swil, ArrayList comParamSet, Revision revision) throws CloneNotSupportedException{
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		// The array is copied, but the Swil objects in it are shared. A null array throws
		// NullPointerException. The length is kept as given, and the SWIL accessors cope with
		// arrays shorter than two.
		this.swil = swil.clone();
		this.comParamSet = comParamSet;
		this.revision = revision;
	}	
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 *
	 * @param securityClass
	 * @param signatureKeyType
	 * @param swil
	 * @param comParamSet
	 * @throws CloneNotSupportedException
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			Swil[] swil, ArrayList comParamSet) throws CloneNotSupportedException{
		this.securityAccessKey &=(long)0xFFFFFFFF;
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		this.swil = swil.clone();
		this.comParamSet = comParamSet;
	}	
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 *
	 * @param securityClass
	 * @param signatureKeyType
	 * @param comParamSet
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			ArrayList comParamSet){
		// No SWIL is given here, so both slots of the default two-slot array stay null and
		// hasSwil1 and hasSwil2 return false.
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		this.comParamSet = comParamSet;
	}
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 *
	 * @param securityClass
	 * @param signatureKeyType
	 * @param swil
	 * @param comParamSet
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			Swil swil, ArrayList comParamSet){
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		this.swil[0] = swil;
		this.swil[1] = null;
		this.comParamSet = comParamSet;
	}
	
	/**
	 * Standardkonstruktor. Ein Bootloader besteht aus mehreren ComParams, bis zu zwei Swils,
	 * seiner Security-Klasse und einem Key für die Signatur.
	 *
	 * @param securityClass
	 * @param signatureKeyType
	 * @param comParamSet
	 * @param revision
	 */
	public BootloaderDescriptor(SecurityClass securityClass, ProductionStatus signatureKeyType,
			ArrayList comParamSet, Revision revision){
		this.securityClass = securityClass;
		this.signatureKeyType = signatureKeyType;
		this.comParamSet = comParamSet;
		this.revision = revision;
	}

	
	public final Revision getRevision() {
		return revision;
	}
	
	public final void setRevision(Revision revision) {
		this.revision = revision;
	}

	public final long getSecurityAccessKey() {
		return securityAccessKey;
	}
	
	public final void setSecurityAccessKey(int securityAccessKey) {
		long value = 0xFFFFFFFFL;
		this.securityAccessKey = securityAccessKey & value;
	}

	public final SecurityClass getSecurityClass() {
		return securityClass;
	}

	public final void setSecAccessDllName(String dllName) {
		this.secAccessDllName = dllName;
	}
	
	public final String getSecAccessDllName() {
		return secAccessDllName;
	}

	public final void setSecurityClass(SecurityClass securityClass) {
		this.securityClass = securityClass;
	}

	public final ProductionStatus getSignatureKeyType() {
		return signatureKeyType;
	}

	public final void setSignatureKeyType(ProductionStatus signatureKeyType) {
		this.signatureKeyType = signatureKeyType;
	}

	/**
	 * Returns null when the array is null, when it is empty, or when slot 0 holds null.
	 */
	public final Swil getSwil1() {
		if (this.swil==null)
			return null;
		if (this.swil.length>=1)
			return this.swil[0];
		else
			// si no hay swil 1
			return null;
	}

	/**
	 * A null or empty array is replaced by a one-slot array. After that, getSwil2 returns null
	 * until setSwil2 grows the array again.
	 */
	public final void setSwil1(Swil swil1) {
		if (this.swil==null)
			this.swil = new Swil[] { swil1 };
		else
			if (this.swil.length>=1)
				this.swil[0] = swil1;
			else
				this.swil = new Swil[] { swil1 };
	}

	public final boolean hasSwil1() {
		if (this.getSwil1() == null)
			return false;
		return true;
	}

	public final Swil getSwil2() {
		if (this.swil==null)
			return null;
		if (this.swil.length>=2)
			return this.swil[1];
		else
			// si no hay swil 2
			return null;
	}

	/**
	 * Grows the array to two slots when needed and keeps an existing slot 0. When there is no
	 * array at all, slot 0 becomes null.
	 */
	public final void setSwil2(Swil swil2) {
		// comprobar si existe el swil 1
		if (this.swil==null)
		{
			this.swil = new Swil[] { null, swil2 };
		}
		else
		{
			if (this.swil.length>=2)
				this.swil[1] = swil2;
			else
			{
				if (this.swil.length>=1)
				{
					this.swil = new Swil[] { this.swil[0], swil2 };
				}
				else
					this.swil = new Swil[] { null, swil2 };
			}
		}
	}

	public final boolean hasSwil2() {
		if (this.getSwil2() == null)
			return false;
		return true;
	}

	/**
	 * When there is no list, a new empty one is returned on every call, so elements added to it
	 * are not kept.
	 */
	public final ArrayList getComParamSet() {
		if (comParamSet == null)
			return new ArrayList();
		else
			return comParamSet;
	}

	public final void setUseCrc(boolean useCrc) {
		this.useCrc = useCrc;
	}
	
	public final boolean useCrc() {
		return useCrc;
	}
	
	public final int getKeyLength() {
		return keyLength;
	}
	
	public final void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	/**
	 * Any exception is swallowed, for example from a list element that is not a ComParam. The text
	 * built up to that point is returned.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("Bootolader Revision: ");
			sb.append(" Security Class: ");
			// The nested constant classes do not override toString, so Object's form is printed:
			// class name and hash.
			sb.append(this.securityClass);
			sb.append(" Signature Key Type: ");
			sb.append(this.signatureKeyType);
            sb.append(" useCrc = ");
            sb.append(this.useCrc);
            sb.append(" key length = ");
            sb.append(this.keyLength);
            Iterator it = this.getComParamSet().iterator();
            while (it.hasNext()) {
                ComParam param = (ComParam) it.next();
                sb.append(param.toString());
            }
		} catch (Exception e){}
		
		return sb.toString();
	}

    /**
     * Fixed set of instances. The private constructor prevents any others, so values are compared
     * by identity.
     */
    public final static class ProductionStatus {
        public static final ProductionStatus PRODUCTION = new ProductionStatus();
        public static final ProductionStatus DEVELOPMENT = new ProductionStatus();

        private ProductionStatus() {
        }
    }
	
    public final static class SecurityClass {
        public static final SecurityClass NONE = new SecurityClass();
        public static final SecurityClass CLASS_A = new SecurityClass();
        public static final SecurityClass CLASS_AA = new SecurityClass();
        public static final SecurityClass CLASS_AAA = new SecurityClass();
        public static final SecurityClass CLASS_B = new SecurityClass();
        public static final SecurityClass CLASS_BB = new SecurityClass();
        public static final SecurityClass CLASS_BBB = new SecurityClass();
        public static final SecurityClass CLASS_C = new SecurityClass();
        public static final SecurityClass CLASS_CC = new SecurityClass();
        public static final SecurityClass CLASS_CCC = new SecurityClass();

        private SecurityClass() {
        }
    }
    
    public final static class Revision {
        public static final Revision REV_F = new Revision();
        public static final Revision REV_B = new Revision();

        private Revision() {
        }
    }
	
}
