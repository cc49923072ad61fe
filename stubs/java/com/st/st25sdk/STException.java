// Stand-in for com.st.st25sdk.STException of the ST25 NFC SDK (not available here):
// the checked exception the register calls declare.
package com.st.st25sdk;

public class STException extends Exception {
    public STException(String message) {
        super(message);
    }
}
