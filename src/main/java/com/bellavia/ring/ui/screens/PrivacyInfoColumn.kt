/*
 * Stacks four InfoSection blocks, each a title and body text, covering data encryption, privacy,
 * data use and account security.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun PrivacyInfoColumn(){
    // spacedBy puts 12dp only between children, so four sections get three gaps and no outer
    // margin.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        InfoSection(
            title = "数据加密",
            body = "您的所有健康数据均采用端到端加密技术，传输与存储全程受到保护。"
        )
        InfoSection(
            title = "数据隐私",
            body = "我们严格遵守隐私保护原则，不会将您的个人健康数据出售或分享给任何第三方。"
        )
        InfoSection(
            title = "数据使用",
            body = "采集的健康数据仅用于为您提供个性化的健康分析与养生建议，不用于商业广告目的。"
        )
        InfoSection(
            title = "账户安全",
            body = "建议您定期更换密码，不要在不安全的网络环境下使用本应用。若发现账户异常，请及时联系我们。"
        )
    }
}
