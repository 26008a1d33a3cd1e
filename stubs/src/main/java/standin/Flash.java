package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashIdent;
import asam.d.MCDDbFlashIdents;
import asam.d.MCDDbFlashSecurities;
import asam.d.MCDDbFlashSecurity;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: a flash session of the ECU's database with its data blocks, segments
 * (addresses and data), securities (checksum, signature) and own idents.
 */
public class Flash implements MCDDbFlashSession {
	String name;
	String key;
	final List<Block> blocks = new ArrayList<Block>();

	public MCDDbFlashDataBlocks getDbDataBlocks() {
		return Coll.of(MCDDbFlashDataBlocks.class, blocks);
	}

	public String getFlashKey() {
		return key;
	}

	public String getShortName() {
		return name;
	}

	/** Stand-in MCD server: a data block of a flash session. */
	public static class Block implements MCDDbFlashDataBlock {
		String name;
		String longName;
		String type = "CODE";
		long addressOffset;
		final List<Segment> segments = new ArrayList<Segment>();
		final List<Security> securities = new ArrayList<Security>();
		final List<Ident> idents = new ArrayList<Ident>();

		public String getShortName() {
			return name;
		}

		public String getLongName() {
			return longName;
		}

		public String getDataBlockType() {
			return type;
		}

		public long getAddressOffset() {
			return addressOffset;
		}

		public MCDDbFlashSegments getDbFlashSegments() {
			return Coll.of(MCDDbFlashSegments.class, segments);
		}

		public MCDDbFlashIdents getDbOwnIdents() {
			return Coll.of(MCDDbFlashIdents.class, idents);
		}

		public MCDDbFlashSecurities getDbSecurities() {
			return Coll.of(MCDDbFlashSecurities.class, securities);
		}
	}

	/** Stand-in MCD server: a segment of a data block: source addresses and its binary data. */
	public static class Segment implements MCDDbFlashSegment {
		String name;
		long start;
		long end = -1;
		byte[] data = new byte[0];
		long uncompressed = -1;
		long compressed = -1;

		public String getShortName() {
			return name;
		}

		public byte[] getBinaryData() {
			return data.clone();
		}

		public long getSourceStartAddress() {
			return start;
		}

		public long getSourceEndAddress() {
			return end >= 0 ? end : start + data.length - 1;
		}

		public long getUncompressedSize() {
			return uncompressed >= 0 ? uncompressed : data.length;
		}

		public long getCompressedSize() {
			return compressed >= 0 ? compressed : data.length;
		}
	}

	/** Stand-in MCD server: checksum and signature of a data block, as byte fields. */
	public static class Security implements MCDDbFlashSecurity {
		String name = "Security";
		byte[] checksum = new byte[0];
		byte[] signature = new byte[0];

		public String getShortName() {
			return name;
		}

		public MCDValue getFlashwareChecksum() {
			return new Value(3, checksum.clone());
		}

		public MCDValue getFlashwareSignature() {
			return new Value(3, signature.clone());
		}
	}

	/** Stand-in MCD server: an own ident of a data block. */
	public static class Ident implements MCDDbFlashIdent {
		String name;

		public String getShortName() {
			return name;
		}
	}
}
