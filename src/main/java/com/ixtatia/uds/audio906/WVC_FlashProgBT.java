/*
 * Keeps all of WVC_FlashProg's flash configuration and only selects logical block 1 instead of 0.
 */
package com.ixtatia.uds.audio906;

public final class WVC_FlashProgBT extends WVC_FlashProg {
  
  public WVC_FlashProgBT() throws CloneNotSupportedException {
    super();
  }

  @Override
  public void setActiveLogicalBlock() {
    activeLogicalBlock = 0x01;
  }
  
 
}
