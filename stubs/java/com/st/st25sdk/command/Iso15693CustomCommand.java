// Stand-in for com.st.st25sdk.command.Iso15693CustomCommand of the ST25 NFC SDK (not available here).
// The tag is a device: this stand-in is the tag's side, keeping each register's byte (by bank and
// address) in memory; a register never written reads 0.
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

import java.util.HashMap;
import java.util.Map;

public class Iso15693CustomCommand {
    private final Map<Integer, Byte> registers = new HashMap<>();

    public byte readRegister(int bank, int address) throws STException {
        Byte value = registers.get(bank << 16 | address);
        return value == null ? 0 : value;
    }

    public void writeRegister(int bank, int address, byte value) throws STException {
        registers.put(bank << 16 | address, value);
    }
}
