// Stand-in for com.st.st25sdk.UntraceableModeInterface of the ST25 NFC SDK (not available here):
// only the UntraceableModeDefaultSettings enum that ST25TVCRegisterPrivacyConfiguration reads and writes.
package com.st.st25sdk;

public interface UntraceableModeInterface {
    enum UntraceableModeDefaultSettings {
        PRIVACY_BY_DEFAULT_DISABLED,
        PRIVACY_BY_DEFAULT_ENABLED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN
    }
}
