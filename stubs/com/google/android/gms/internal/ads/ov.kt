// Stand-in for the outside message-channel info: the channel name in b, its codec in c.
package com.google.android.gms.internal.ads

class ov(@JvmField val b: Any?, @JvmField val c: Any?)
