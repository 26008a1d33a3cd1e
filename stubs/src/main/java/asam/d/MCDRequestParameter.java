package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDRequestParameter {
	String getShortName() throws MCDException;
	MCDValue getValue() throws MCDException;
	void setValue(MCDValue value) throws MCDException;
	MCDValue createValue() throws MCDException;
	int getType() throws MCDException;
	MCDRequestParameters getParameters() throws MCDException;
	String getUnit() throws MCDException;
	MCDDbRequestParameter getDbObject() throws MCDException;
}
