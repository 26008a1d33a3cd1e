package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDDbEcuVariant extends MCDDbEcu {
	MCDDbEcuBaseVariant getDbEcuBaseVariant() throws MCDException;
}
