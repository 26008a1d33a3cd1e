/*
 * Holds a checksum and a signature as byte arrays; the constructor and setters keep the given
 * array references, and the getters return those same arrays without copying.
 */
package com.ixtatia.common.flash;

public class FlashSecurity {

	/* CRC - Checksumme */
	byte[] checksum;

	/* Signatur */
	byte[] signature;
	
	
	public FlashSecurity(){
	}

	public FlashSecurity(byte[] signature, byte[] checksum){
		
		this.signature = signature;
		this.checksum = checksum;
	}

	public final byte[] getChecksum() {
		return checksum;
	}

	public final void setChecksum(byte[] checksum) {
		this.checksum = checksum;
	}

	public final byte[] getSignature() {
		return signature;
	}

	public final void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
}
