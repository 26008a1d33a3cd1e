package com.ixtatia.common;

import java.util.HashMap;

/**
 * This class provides information on ecu parameters like services
 */
public final class EcuParameter {
  /**
   * stores the used servicesnames for ecrs
   */
  private static HashMap ecuParameters = new HashMap();

  private static final String ERROR_MEM_READ_SERVICE =
    "FaultMem_ReportDTCByStatusMask";
  private static final String ERRORMEM_ENV_READ_SERVICE =
    "FaultMem_ReportDTCExtendedDataByDTCNbr";

  static {
    // Each per-ECU map is keyed by the default service name and holds that ECU's own service name.
    // The default name is therefore both the fallback and the lookup key.
    HashMap map = new HashMap();
    map.put(ERROR_MEM_READ_SERVICE, "FaultMem_RDtcBSM");
    map.put(ERRORMEM_ENV_READ_SERVICE, "FaultMem_RDtcEDRBDN");
    ecuParameters.put("DTCO906", map);
  }

  /**
   * Private constructor, nobody should create an object off static classes
   */
  private EcuParameter() {
  }

  /**
   * Gets the errormemory read service depending on the ecu. Falls back to the
   * default service if the ecu has no own entry.
   * @param ecuName name of the ecu
   * @return errormemory read service
   */
  public static String getErrorMemReadService(String ecuName) {
    // An ecuName with no entry, including null, gets no map and falls back to the default service
    // name.
    HashMap map = (HashMap)ecuParameters.get(ecuName);
    if ((map != null) &&
      (map.get(ERROR_MEM_READ_SERVICE) != null)) {
      return (String)map.get(ERROR_MEM_READ_SERVICE);
    }
    else {
      return ERROR_MEM_READ_SERVICE;
    }
  }

  /**
   * Gets the errormemory environment read service depending on the ecu. Falls
   * back to the default service if the ecu has no own entry.
   * @param ecuName name of the ecu
   * @return errormemory environment read service
   */
  public static String getErrorMemEnvDataReadService(String ecuName) {
    HashMap map = (HashMap)ecuParameters.get(ecuName);
    if ((map != null) &&
      (map.get(ERRORMEM_ENV_READ_SERVICE) != null)) {
      return (String)map.get(ERRORMEM_ENV_READ_SERVICE);
    }
    else {
      return ERRORMEM_ENV_READ_SERVICE;
    }
  }
}
