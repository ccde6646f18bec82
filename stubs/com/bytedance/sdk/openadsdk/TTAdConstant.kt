// Stand-in for the Pangle ads SDK's TTAdConstant (SDK not served by any registry).
package com.bytedance.sdk.openadsdk

interface TTAdConstant {
    enum class RitScenes { CUSTOMIZE_SCENES }
}
