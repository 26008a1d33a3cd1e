package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDResponseParameters {
	long getCount() throws MCDException;
	MCDResponseParameter getItemByIndex(long index) throws MCDException;
	MCDResponseParameter getItemByName(String name) throws MCDException;
	String[] getNames() throws MCDException;
	void setParameterWithName(String name, MCDValue value) throws MCDException;
	MCDResponseParameter addElement() throws MCDException;
	MCDResponseParameter addMuxBranch(String branch) throws MCDException;
	MCDResponseParameter addEnvDataByDTC(long dtc) throws MCDException;
}
