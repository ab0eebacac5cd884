// Stand-in for the analytics Flutter plugin: a plain plugin that the engine keeps; it sends nothing.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
