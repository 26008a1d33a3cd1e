package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDDbLocation {
	MCDAccessKey getAccessKey() throws MCDException;
	MCDDbEcu getDbECU() throws MCDException;
	MCDDbFunctionalClasses getDbFunctionalClasses() throws MCDException;
	MCDDbJobs getDbJobs() throws MCDException;
	MCDDbServices getDbServices() throws MCDException;
	MCDDbServices getDbDiagServices() throws MCDException;
	MCDDbDataPrimitives getDbDataPrimitives() throws MCDException;
	MCDDbDiagTroubleCodes getDbDTCs(int from, int to) throws MCDException;
}
