package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.DiscreetSilentModeInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.UntraceableModeInterface;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * ST25TVC Privacy configuration register
 */
public class ST25TVCRegisterPrivacyConfiguration extends STType5Register {

    /**
     * Creates new instance of {@link ST25TVCRegisterPrivacyConfiguration}
     *
     * @param command
     * @return a {@link ST25TVCRegisterPrivacyConfiguration} object
     */
    public static ST25TVCRegisterPrivacyConfiguration newInstance(Iso15693CustomCommand command) {
        // Fixed location for this register: bank 0x05, address 0, one byte, readable and writable.
        return new ST25TVCRegisterPrivacyConfiguration(command, 0x05, 0, "PrivacyConfig",
                "Defines Privacy behaviour", STRegister.RegisterAccessRights.REGISTER_READ_WRITE,
                STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    /**
     * Privacy configuration register constructor
     */
    public ST25TVCRegisterPrivacyConfiguration(Iso15693CustomCommand command, int bank, int address,
            String name, String longDescription, STRegister.RegisterAccessRights accessRights,
            STRegister.RegisterDataSize registerDataSize) {

        super(command, bank, address, name, longDescription, accessRights, registerDataSize);

        // Register description
        createFieldHash(new ArrayList<STRegister.STRegisterField>() {
            {
                // The three masks 0x07, 0x08 and 0xF0 do not overlap and together cover all 8 bits
                // of the register.
                add(new STRegisterField(
                        "DS_MODE",
                        "Discreet/Silent mode settings\n" +
                                "000: Device boots in DISCREET state when DS_STS=1\n" +
                                "001: Device boots in DISCREET state regardless of DS_STS value\n" +
                                "010: Device boots in DISCREET state when DS_STS=1 or tamper loop is closed\n" +
                                "011: Device boots in DISCREET state when DS_STS=1 or tamper loop is open\n" +
                                "100: Device boots in SILENT state when DS_STS=1\n" +
                                "101: Device boots in SILENT state regardless of DS_STS value\n" +
                                "110: Device boots in SILENT state when DS_STS=1 or tamper loop is closed\n" +
                                "111: Device boots in SILENT state when DS_STS=1 or tamper loop is open\n"
                        , 7));
                add(new STRegisterField("DIS_KILL", "Kill mode activation\n0: Kill command is enabled\n1: Kill command is disabled", 8));
                add(new STRegisterField("RFU", "Reserved for Future Use", 0xF0));
            }
        });
    }

    /**
     * Check silent mode
     *
     * @return true if silent mode is enabled
     * @throws STException
     * @deprecated Use isSilentModeEnabled method
     */
    @Deprecated
    public boolean isUntraceableInventoryDisabled() throws STException {
        // Same bit 2 test as isSilentModeEnabled, so both methods always agree.
        return (getRegisterField("DS_MODE").getValue() & 0x4) >> 2 == 1;
    }

    /**
     * Check silent mode
     *
     * @return true if silent mode is enabled
     * @throws STException
     */
    public boolean isSilentModeEnabled() throws STException {
        // Bit 2 of DS_MODE selects SILENT (1xx) over DISCREET (0xx); e.g. DS_MODE 6 gives 6 & 4 =
        // 4, shifted to 1, so true.
        return (getRegisterField("DS_MODE").getValue() & 0x4) >> 2 == 1;
    }

    /**
     * Enable or disable silent mode
     * <p>
     * Calling this function with 'true' sets the SILENT bit of DS_MODE, 'false' clears it
     *
     * @param bDisable
     * @throws STException
     * @deprecated Use enableSilentMode method
     */
    @Deprecated
    public void disableUntraceableInventory(boolean bDisable) throws STException {
        // Read-modify-write that keeps bits 0-1 (the boot condition) and replaces only bit 2; e.g.
        // current 3 with true gives 4|3 = 7.
        int value = (bDisable ? 1 : 0) << 2 | (getRegisterField("DS_MODE").getValue() & ~0x4);
        getRegisterField("DS_MODE").setValue(value);
    }

    /**
     * Enable or disable silent mode
     *
     * @param bEnable
     * @throws STException
     */
    public void enableSilentMode(boolean bEnable) throws STException {
        // Only bit 2 changes, so the boot condition in bits 0-1 survives; e.g. DS_MODE 7 with
        // false gives 3, and 3 with true gives 7.
        int value = (bEnable ? 1 : 0) << 2 | (getRegisterField("DS_MODE").getValue() & ~0x4);
        getRegisterField("DS_MODE").setValue(value);
    }

    /**
     * check if Kill is disabled
     *
     * @return true if disabled, false otherwise
     * @throws STException
     */
    public boolean isKillDisabled() throws STException {
        // Any field value other than 1 reads as kill enabled.
        return getRegisterField("DIS_KILL").getValue() == 1;
    }

    /**
     * Disable kill command
     *
     * @param bDisable
     * @throws STException
     */
    public void disableKill(boolean bDisable) throws STException {
        // true writes 1 (kill disabled) and false writes 0 (kill enabled).
        getRegisterField("DIS_KILL").setValue(bDisable ? 1 : 0);
    }

    /**
     * Get power-on mode of the chip and conditions to enter or remain in such mode
     *
     * @return enum of type UntraceableModeDefaultSettings
     * @throws STException
     * @deprecated Use getPrivacyDefaultSetting method
     */
    @Deprecated
    public UntraceableModeInterface.UntraceableModeDefaultSettings getUntraceableModeDefaultSetting() throws STException {
        // Only bits 0-1 are decoded and the SILENT bit is ignored, so DS_MODE 1 and 5 both give
        // PRIVACY_BY_DEFAULT_ENABLED.
        int defaultValueGot = getRegisterField("DS_MODE").getValue() & 0x03;

        switch (defaultValueGot) {
            case 1:
                return UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED;
            case 2:
                return UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED;
            case 3:
                return UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN;
            default:
                return UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_DISABLED;
        }
    }

    /**
     * Get power-on mode of the chip and conditions to enter or remain in such mode
     *
     * @return enum of type PrivacyDefaultSettings
     * @throws STException
     */
    public DiscreetSilentModeInterface.PrivacyDefaultSettings getPrivacyDefaultSetting() throws STException {
        // Unlike the deprecated getter, all three DS_MODE bits are decoded here; 0, and any value
        // the cases do not list, falls to the default.
        int defaultValueGot = getRegisterField("DS_MODE").getValue();
        switch (defaultValueGot) {
            case 1:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_DISCREET_BY_DEFAULT_ENABLED;
            case 2:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN;
            case 3:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED;
            case 4:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_DISABLED;
            case 5:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_ENABLED;
            case 6:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN;
            case 7:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED;
            default:
                return DiscreetSilentModeInterface.PrivacyDefaultSettings.PRIVACY_DISCREET_BY_DEFAULT_DISABLED;
        }
    }

    /**
     * Set power-on mode of the chip and conditions to enter or remain in such mode
     *
     * @param defaultValue: Value to write in UntraceableModeDefaultSettings enum
     * @throws STException
     * @deprecated Use setPrivacyDefaultSetting method
     */
    @Deprecated
    public void setUntraceableModeDefaultSetting(UntraceableModeInterface.UntraceableModeDefaultSettings defaultValue) throws STException {
        int currentValue = getRegisterField("DS_MODE").getValue();
        int value = 0;

        // A null defaultValue makes this enum switch throw NullPointerException before anything is
        // written.
        switch (defaultValue) {
            case PRIVACY_BY_DEFAULT_ENABLED:
                value = 0x01;
                break;
            case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED:
                value = 0x02;
                break;
            case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN:
                value = 0x03;
                break;
            // Any other constant, including PRIVACY_BY_DEFAULT_DISABLED, clears bits 0-1.
            default:
                value = 0x00;
        }

        // Bit 2 (SILENT/DISCREET) is preserved and only bits 0-1 change; e.g. current 4 with
        // PRIVACY_BY_DEFAULT_ENABLED gives 4|1 = 5.
        currentValue = ((currentValue & ~0x03) | value);
        getRegisterField("DS_MODE").setValue(currentValue);
    }

    /**
     * Set power-on mode of the chip and conditions to enter or remain in such mode
     *
     * @param defaultValue: Value to write in PrivacyDefaultSettings enum
     * @throws STException
     */
    public void setPrivacyDefaultSetting(DiscreetSilentModeInterface.PrivacyDefaultSettings defaultValue) throws STException {
        int value = 0;
        // A null defaultValue makes this enum switch throw NullPointerException before anything is
        // written.
        switch (defaultValue) {
            case PRIVACY_DISCREET_BY_DEFAULT_ENABLED:
                value = 1;
                break;
            case PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN:
                value = 2;
                break;
            case PRIVACY_DISCREET_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED:
                value = 3;
                break;
            case PRIVACY_SILENT_BY_DEFAULT_DISABLED:
                value = 4;
                break;

            case PRIVACY_SILENT_BY_DEFAULT_ENABLED:
                value = 5;
                break;
            case PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN:
                value = 6;
                break;
            case PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED:
                value = 7;
                break;
            default:
                value = 0;
        }
        // The whole 3-bit field is replaced, so this also overwrites the SILENT bit set through
        // enableSilentMode.
        getRegisterField("DS_MODE").setValue(value);
    }

}
