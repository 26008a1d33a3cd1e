/*
 * Configures this flash process for logical block 0x03 with data block type CODE.
 */
package com.ixtatia.kwp.hu25_van;

public class WVC_FlashProcess2Code3 extends AbstractFlashProcess2{
    
    public final String getDataBlockType(){
        return "CODE";
    }
    
    public final byte getActiveLogicalBlock() {
        return 0x03;
    }
    
}
