// Stand-in for the Pangle ads SDK's TTAdLoadType (SDK not served by any registry).
package com.bytedance.sdk.openadsdk

enum class TTAdLoadType { LOAD, PRELOAD }
