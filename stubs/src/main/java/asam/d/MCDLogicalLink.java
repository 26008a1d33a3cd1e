package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDLogicalLink {
	MCDDbLogicalLink getDbObject() throws MCDException;
	MCDDiagComPrimitive createDiagComPrimitiveByName(String shortName) throws MCDException;
	MCDDiagComPrimitive createDiagComPrimitiveByType(int type) throws MCDException;
	MCDDiagComPrimitive createDiagComPrimitiveByDbObject(MCDDbDiagComPrimitive dbObject) throws MCDException;
	void removeDiagComPrimitive(MCDDiagComPrimitive primitive) throws MCDException;
}
