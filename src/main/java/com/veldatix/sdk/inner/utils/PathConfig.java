package com.veldatix.sdk.inner.utils;

import java.io.File;

/**
 * Computed once at class load; falls back to /data/local/tmp when java.io.tmpdir is unset.
 */
public class PathConfig {
    /** A cache file; RegisterLoading deletes it after a failed registration. */
    public static String cachePath = new File(System.getProperty("java.io.tmpdir", "/data/local/tmp"),
            "veldatix_sdk.cache").getPath();
}
