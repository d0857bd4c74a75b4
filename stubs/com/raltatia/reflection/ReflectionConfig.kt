/*
 * Stand-in for the reflection library's config (see Reflection).
 */
package com.raltatia.reflection

import org.json.JSONObject

/**
 * What to read: each key names a system service (a Context.getSystemService name) or a class and
 * holds the array of its members to read, each a public field or a public no-argument method
 * written with "()", for example {"android.os.Build": ["MODEL"], "power": ["isInteractive()"]}.
 * A service's members are read on the service, a class's are static.
 */
class ReflectionConfig(val entries: JSONObject)
