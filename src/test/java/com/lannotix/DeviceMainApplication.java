package com.lannotix;

/**
 * The real MainApplication as a device starts it: a device always sets ApplicationInfo.nativeLibraryDir,
 * which SoLoader.init reads and Robolectric leaves null. This sets only that field (to an empty folder).
 */
public class DeviceMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getDir("lib", MODE_PRIVATE).getPath();
        super.onCreate();
    }
}
