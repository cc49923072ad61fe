// Stand-in for com.st.st25sdk.STRegister of the ST25 NFC SDK (not available here): a tag register that
// holds its value as last read from or written to the tag, split into named fields, each reading and
// writing its bits of that value by mask. How the value reaches the tag is left to the subclass.
package com.st.st25sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class STRegister {

    public enum RegisterAccessRights { REGISTER_READ_WRITE }

    public enum RegisterDataSize { REGISTER_DATA_ON_8_BITS }

    private final Map<String, STRegisterField> fields = new HashMap<>();
    private Integer value;

    protected STRegister(String name, String longDescription, RegisterAccessRights accessRights,
            RegisterDataSize registerDataSize) {
    }

    protected abstract int readFromTag() throws STException;

    protected abstract void writeToTag(int value) throws STException;

    protected int getRegisterValue() throws STException {
        if (value == null) value = readFromTag();
        return value;
    }

    protected void setRegisterValue(int newValue) throws STException {
        writeToTag(newValue);
        value = newValue;
    }

    protected void createFieldHash(List<STRegisterField> fieldList) {
        for (STRegisterField field : fieldList) fields.put(field.name, field);
    }

    public STRegisterField getRegisterField(String fieldName) {
        return fields.get(fieldName);
    }

    public class STRegisterField {
        private final String name;
        private final int mask;

        public STRegisterField(String name, String description, int mask) {
            this.name = name;
            this.mask = mask;
        }

        public int getValue() throws STException {
            return (getRegisterValue() & mask) >> Integer.numberOfTrailingZeros(mask);
        }

        public void setValue(int fieldValue) throws STException {
            int bits = (fieldValue << Integer.numberOfTrailingZeros(mask)) & mask;
            setRegisterValue((getRegisterValue() & ~mask) | bits);
        }
    }
}
