/*
 * Holds one SWIL block: a start address plus three optional int arrays for its code, CRC and
 * signature data, each int carrying one byte value. The constructors copy the given arrays, the
 * setters store them as passed, and the byte getters narrow each int to a byte on the way out;
 * toString prints every present part in hex.
 */
package com.ixtatia.common.flash;

public class Swil{
	
	// Linking-Daten
	private long startAddress = 0;
	
	private int[] swilData = null;
	
	private int[] crcData = null;
	
	private int[] signatureData = null;

	public Swil() {
		
	}
	
	/**
	 * Each non-null array is cloned, so later caller changes do not reach this object; a null
	 * argument leaves that field null.
	 */
	public Swil(long startAddress, int[] swilCode, int[] crcCode, int[] key)
		throws CloneNotSupportedException{
		this.startAddress = startAddress;
		if (swilCode != null)
			this.swilData = swilCode.clone();
		if (crcCode != null)
			this.crcData = crcCode.clone();
		if (key != null)
			this.signatureData = key.clone();
	}

	public Swil(long startAddress, int[] swilCode, int[] crcCode)
		throws CloneNotSupportedException{
		this.startAddress = startAddress;
		if (swilCode != null)
			this.swilData = swilCode.clone();
		if (crcCode != null)
			this.crcData = crcCode.clone();
	}

	public Swil(long startAddress, int[] swilCode)
		throws CloneNotSupportedException{
		this.startAddress = startAddress;
		if (swilCode != null)
			this.swilData = swilCode.clone();
	}

	public final long getStartAddress() {
		return startAddress;
	}

	public final void setStartAddress(long startAddress) {
		this.startAddress = startAddress;
	}

	/**
	 * Missing code data yields an empty array, whereas the CRC and signature getters return null
	 * when absent.
	 */
	public final byte[] getSwilData() {
		if (swilData != null)
		{
			return getAsByteArray(swilData);
		}
		else
			return new byte[0];
	}
	
	/**
	 * Unlike the constructors, the setters keep the caller's array, so later changes to it show
	 * through.
	 */
	public final void setSwilDataAsInt(int[] swilData) {
		this.swilData = swilData;
	}
	
	public final byte[] getCrcData() {
		if (crcData!=null)
		{
			return getAsByteArray(crcData);
		}
		else
			return null;
	}
	
	public final void setCrcDataAsInt(int[] crcData) {
		this.crcData = crcData;
	}
	
	public final byte[] getSignatureData() {
		if (signatureData!=null)
		{
			return getAsByteArray(signatureData);
		}
		else
			return null;
	}
	
	public final void setSignatureDataAsInt(int[] signatureData) {
		this.signatureData = signatureData;
	}
	
	/**
	 * Each int keeps only its low 8 bits, e.g. 0x1A5 becomes (byte)0xA5; a new array is built on
	 * every call.
	 */
	private byte[] getAsByteArray(int[] value){
		byte[] temp = new byte[value.length];
		for (int i=0;i<value.length;i++){
			temp[i] = (byte)value[i];
		}
		return temp;
	}
	
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("SWIL - start address :");
		// The cast keeps only the low 32 bits of the address for printing.
		sb.append(Integer.toHexString((int)startAddress));
		if (swilData != null){
			sb.append("\nSWIL - : SWIL Data: [");
			for (int i=0;i<swilData.length;i++){
				sb.append(Integer.toHexString(swilData[i]));
				sb.append(" ");
			}
			sb.append("]");
		}
		if (crcData != null){
			sb.append("\nSWIL - CRC Data: [");
			for (int i=0;i<crcData.length;i++){
				sb.append(Integer.toHexString(crcData[i]));
				sb.append(" ");
			}
			sb.append("]");
		}
		if (signatureData != null){
			sb.append("\nSWIL - Signature Data: [");
			for (int i=0;i<signatureData.length;i++){
				sb.append(Integer.toHexString(signatureData[i]));
				sb.append(" ");
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
}
