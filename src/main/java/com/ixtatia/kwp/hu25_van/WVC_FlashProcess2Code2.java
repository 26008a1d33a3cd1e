/*
 * Configures this flash process for logical block 0x02 with data block type CODE.
 */
package com.ixtatia.kwp.hu25_van;

public class WVC_FlashProcess2Code2 extends AbstractFlashProcess2{

    public final byte getActiveLogicalBlock() {
        return 0x02;
    }
    
    public final String getDataBlockType(){
        return "CODE";
    }
}
