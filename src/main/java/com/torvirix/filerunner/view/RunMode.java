/*
 * Names four run modes; their ordinals follow declaration order, VERIFY being 0.
 */
package com.torvirix.filerunner.view;

public enum RunMode {

    VERIFY, ESTIMATE, RUN, LIVE;

}
