/*
 * Names the service FaultMem_ClearGroup and its parameter All Groups for the inherited
 * error-memory clear job.
 */
package com.ixtatia.uds.dtco906;

public class JobErrorMemClear extends com.ixtatia.kwp.JobErrorMemClear
{
	final public String getErrorMemClearServiceShortName()
	{
		return "FaultMem_ClearGroup";
	}

	final public String getErrorMemClearSerivceParam()
	{
		return "All Groups";
	}
}
