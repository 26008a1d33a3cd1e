package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDDbFlashDataBlock {
	String getShortName() throws MCDException;
	String getLongName() throws MCDException;
	String getDataBlockType() throws MCDException;
	long getAddressOffset() throws MCDException;
	MCDDbFlashSegments getDbFlashSegments() throws MCDException;
	MCDDbFlashIdents getDbOwnIdents() throws MCDException;
	MCDDbFlashSecurities getDbSecurities() throws MCDException;
}
