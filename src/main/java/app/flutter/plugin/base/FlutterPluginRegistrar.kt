package app.flutter.plugin.base

import analysis.ChannelPlugin
import app.device.DevicePlugin
import app.location.LocationPlugin
import app.privacy.PrivacyPlugin
import app.push.PushPlugin
import social.core.SocialPlugin
import app.upgrade.UpgradePlugin
import io.flutter.embedding.engine.FlutterEngine

/// 注册Flutter插件
internal object FlutterPluginRegistrar {

    fun registerPlugins(flutterEngine: FlutterEngine, isDebug: Boolean = false) {
        // Adds the app's Flutter plugins to this engine's plugin registry. Each has check is done
        // by plugin class, so a plugin of that class that is already registered is not added
        // again, and repeated calls on one engine add no duplicates.
        val flutterEngineConnectionRegistry = flutterEngine.plugins

        // These three plugins are registered whatever isDebug is, in the order written here.
        if (!flutterEngineConnectionRegistry.has(PrivacyPlugin::class.java)) {
            flutterEngineConnectionRegistry.add(PrivacyPlugin())
        }
        if (!flutterEngineConnectionRegistry.has(LocationPlugin::class.java)) {
            flutterEngineConnectionRegistry.add(LocationPlugin())
        }
        if (!flutterEngineConnectionRegistry.has(DevicePlugin::class.java)) {
            flutterEngineConnectionRegistry.add(DevicePlugin())
        }

        // 以下插件仅在非调试模式下注册
        if (!isDebug) {
            // The same class check applies here, so toggling isDebug between calls only adds
            // plugins that are missing; it never removes any.
            if (!flutterEngineConnectionRegistry.has(ChannelPlugin::class.java)) {
                flutterEngineConnectionRegistry.add(ChannelPlugin())
            }

            if (!flutterEngineConnectionRegistry.has(PushPlugin::class.java)) {
                flutterEngineConnectionRegistry.add(PushPlugin())
            }

            if (!flutterEngineConnectionRegistry.has(SocialPlugin::class.java)) {
                flutterEngineConnectionRegistry.add(SocialPlugin())
            }

            if (!flutterEngineConnectionRegistry.has(UpgradePlugin::class.java)) {
                flutterEngineConnectionRegistry.add(UpgradePlugin())
            }
        }
    }
}
