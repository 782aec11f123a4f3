// Stand-in for the Crashlytics kit (crash reporting is a service that can't be had here): a plain
// kit handed to the Fabric stand-in.
package com.crashlytics.android

class Crashlytics
