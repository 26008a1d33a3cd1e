package com.ixtatia.uds;

/**
 * Class to clear the Errors Memory<br/>
 * <br/>
 * Title: Generic MCD ECU JAVA job<br/>
 */
public class JobErrorMemClear extends com.ixtatia.kwp.JobErrorMemClear {
	public JobErrorMemClear() {
	}

	/**
	* Gets a service parameter name to execute the error memory clear service.<BR/>
	* @return error memory clear service parameter name
	*/
	public final String getErrorMemClearSerivceParam(){
	    // This class only supplies the UDS service short name and parameter. Both methods are
	    // final and cannot be overridden further.
	    return "Alle Gruppen";
	}

	/**
	 * Gets the service name to execute the error memory clear<BR/>
	 * @return error memory clear service name
	 */	
	public final String getErrorMemClearServiceShortName(){
	    return "FaultMem_Clear";
	}
}
