/*
 * Configures this flash process for logical block 0x01 with data block type CODE.
 */
package com.ixtatia.kwp.hu25_van;

public class WVC_FlashProcess2Code1 extends AbstractFlashProcess2{
   
    public final String getDataBlockType(){
        return "CODE";
    }
    
    public final byte getActiveLogicalBlock() {
        return 0x01;
    }
    
}
