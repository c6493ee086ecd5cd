package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * The screen's handle on the audio cache. The screen only keeps a (so far unset) field of this
 * type and drops it when the cache service disconnects.
 */
public class CacheController {
}
