package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDDbRequestParameter extends MCDDbParameter {
	String getSemantic() throws MCDException;
	long getByteLength() throws MCDException;
	MCDValue getDefaultValue() throws MCDException;
	MCDInterval getInterval() throws MCDException;
	long getBytePos() throws MCDException;
	short getBitPos() throws MCDException;
}
