/*
 * Declares the queries an implementation supplies over ASAM MCD database objects: the securities
 * of a flash data block, the byte and bit position of a request parameter, checks for reserved and
 * system parameters, and a boolean mode flag.
 */
package com.ixtatia.common;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashSecurities;
import asam.d.MCDDbParameter;
import asam.d.MCDException;
import asam.d.MCDRequestParameter;

public interface ILibrary {
	public String COM_MBTECH_DEBUG_MULTIPLE = "com.mbtech.debugMulti";
	public String COM_MBTECH_DEBUG_FILE = "com.mbtech.debugFile";

	public MCDDbFlashSecurities securitiesFrom(MCDDbFlashDataBlock inFlashDataBlock) throws MCDException;

	public long bytePosFrom(MCDRequestParameter inParameter) throws MCDException;

	public short bitPosFrom(MCDRequestParameter inParameter) throws MCDException;

	public boolean isNewWorld();

	public boolean isReservedParameter(MCDDbParameter inParameter) throws MCDException;

	public boolean isSystemParameter(MCDDbParameter inParameter) throws MCDException;
}
