package com.ixtatia.kwp.esp906;

/**
 * Class for phase2 of the flash process.
 */
public class WVC_FlashProg2 extends WVC_FlashProg1 {

  /**
   * Constructor.
   * @throws CloneNotSupportedException Exception aus der Superklasse.
   */
  public WVC_FlashProg2() throws CloneNotSupportedException {
    // Adds nothing to phase 1; all behaviour is inherited.
    super();
  }

}
