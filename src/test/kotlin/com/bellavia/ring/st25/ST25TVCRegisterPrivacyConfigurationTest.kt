/*
 * Checks ST25TVCRegisterPrivacyConfiguration against register 0x05 of an Iso15693CustomCommand.
 * Each test writes or reads the raw byte through tagByte and compares it with what the register
 * object writes or reports.
 */
package com.bellavia.ring.st25

import com.st.st25sdk.DiscreetSilentModeInterface.PrivacyDefaultSettings
import com.st.st25sdk.command.Iso15693CustomCommand
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterPrivacyConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ST25TVCRegisterPrivacyConfigurationTest {

    private val tag = Iso15693CustomCommand()

    /**
     * Masks with 0xFF so the signed byte compares as a value from 0 to 255.
     */
    private fun tagByte() = tag.readRegister(0x05, 0).toInt() and 0xFF

    @Test
    fun silentModeKeepsDefaultBitsAndKill() {
        tag.writeRegister(0x05, 0, 0x0B) // DS_MODE 011, DIS_KILL 1
        ST25TVCRegisterPrivacyConfiguration.newInstance(tag).enableSilentMode(true)

        val reread = ST25TVCRegisterPrivacyConfiguration.newInstance(tag)
        assertTrue(reread.isSilentModeEnabled)
        assertTrue(reread.isKillDisabled)
        // 0x0B becomes 0x0F: only bit 2 is added, and bits 0, 1 and 3 stay as written.
        assertEquals(0x0F, tagByte())
    }

    @Test
    fun disableKillChangesOnlyDisKill() {
        tag.writeRegister(0x05, 0, 0xA5.toByte())
        val register = ST25TVCRegisterPrivacyConfiguration.newInstance(tag)
        register.disableKill(true)
        // Going from 0xA5 to 0xAD sets bit 3 alone, and disableKill(false) clears it back to 0xA5.
        assertEquals(0xAD, tagByte())
        register.disableKill(false)
        assertEquals(0xA5, tagByte())
    }

    @Test
    fun privacyDefaultSettingReadsBackAsMapped() {
        ST25TVCRegisterPrivacyConfiguration.newInstance(tag)
            .setPrivacyDefaultSetting(PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN)
        assertEquals(6, tagByte())
        assertEquals(
            PrivacyDefaultSettings.PRIVACY_SILENT_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN,
            ST25TVCRegisterPrivacyConfiguration.newInstance(tag).privacyDefaultSetting
        )
    }
}
