/*
 * Configures this flash process for logical block 0x01 with data block type DATA.
 */
package com.ixtatia.kwp.hu25_van;

public class WVC_FlashProcess2Data1 extends AbstractFlashProcess2{

    public final byte getActiveLogicalBlock() {
        return 0x01;
    }
    
    public final String getDataBlockType(){
        return "DATA";
    }
}
