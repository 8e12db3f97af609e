package com.torvirix.filerunner.sql.transform.parameter;

import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;

/**
 * One parameter of a procedure or function: a declared variable that may be OUTPUT.
 */
public class ParameterBlock extends DeclareBlock {
    private boolean output;

    public boolean isOutput() {
        return output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }
}
