// Stand-in for com.st.st25sdk.type5.STType5Register of the ST25 NFC SDK (not available here): a register
// of an ISO 15693 (type 5) tag at a bank and address, read and written through the tag's custom command.
package com.st.st25sdk.type5;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

public class STType5Register extends STRegister {
    private final Iso15693CustomCommand command;
    private final int bank;
    private final int address;

    public STType5Register(Iso15693CustomCommand command, int bank, int address, String name,
            String longDescription, RegisterAccessRights accessRights, RegisterDataSize registerDataSize) {
        super(name, longDescription, accessRights, registerDataSize);
        this.command = command;
        this.bank = bank;
        this.address = address;
    }

    @Override
    protected int readFromTag() throws STException {
        return command.readRegister(bank, address) & 0xFF;
    }

    @Override
    protected void writeToTag(int value) throws STException {
        command.writeRegister(bank, address, (byte) value);
    }
}
