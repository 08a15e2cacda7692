// Stand-in for the Sigmob ad SDK, which no registry here serves: the stand-in has no ad server to send the ids to.
package com.sigmob.windad;

public class WindAdOptions {
    public WindAdOptions(String appId, String appKey, boolean debug) {
    }
}
