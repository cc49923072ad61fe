// Stand-in for com.st.st25sdk.DiscreetSilentModeInterface of the ST25 NFC SDK (not available here):
// only the PrivacyDefaultSettings enum that ST25TVCRegisterPrivacyConfiguration reads and writes.
package com.st.st25sdk;

public interface DiscreetSilentModeInterface {
    enum PrivacyDefaultSettings {
        PRIVACY_DISCREET_BY_DEFAULT_DISABLED,
        PRIVACY_DISCREET_BY_DEFAULT_ENABLED,
        PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN,
        PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED,
        PRIVACY_SILENT_BY_DEFAULT_DISABLED,
        PRIVACY_SILENT_BY_DEFAULT_ENABLED,
        PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN,
        PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED
    }
}
