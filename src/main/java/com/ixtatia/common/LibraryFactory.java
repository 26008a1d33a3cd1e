package com.ixtatia.common;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashSecurities;
import asam.d.MCDDbParameter;
import asam.d.MCDException;
import asam.d.MCDRequestParameter;

/**
 * Hands out the {@link ILibrary} for the generation of the MCD runtime that an MCD object comes
 * from. Only the newer generation is present, so every object gets the same library.
 */
public final class LibraryFactory {
	/** Parameter types (MCDDbParameter.getParameterType()) of reserved and system parameters. */
	public static final int PARAMETER_TYPE_RESERVED = 21;
	public static final int PARAMETER_TYPE_SYSTEM = 22;

	private static final ILibrary NEW_WORLD = new ILibrary() {
		public MCDDbFlashSecurities securitiesFrom(MCDDbFlashDataBlock inFlashDataBlock) throws MCDException {
			return inFlashDataBlock.getDbSecurities();
		}

		public long bytePosFrom(MCDRequestParameter inParameter) throws MCDException {
			return inParameter.getDbObject().getBytePos();
		}

		public short bitPosFrom(MCDRequestParameter inParameter) throws MCDException {
			return inParameter.getDbObject().getBitPos();
		}

		public boolean isNewWorld() {
			return true;
		}

		public boolean isReservedParameter(MCDDbParameter inParameter) throws MCDException {
			return inParameter.getParameterType() == PARAMETER_TYPE_RESERVED;
		}

		public boolean isSystemParameter(MCDDbParameter inParameter) throws MCDException {
			return inParameter.getParameterType() == PARAMETER_TYPE_SYSTEM;
		}
	};

	private LibraryFactory() {
	}

	public static ILibrary instance(Object inMcdObject) {
		return NEW_WORLD;
	}
}
