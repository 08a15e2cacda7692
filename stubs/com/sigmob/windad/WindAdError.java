// Stand-in for the Sigmob ad SDK, which no registry here serves: the errors that the stand-in reports.
package com.sigmob.windad;

public enum WindAdError {
    NO_PLACEMENT,
    NOT_READY
}
