/*
 * Something named that collects parameter blocks, added one at a time and read back as a list.
 */
package com.torvirix.filerunner.sql.transform;

import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.parameter.ParameterBlock;

import java.util.List;

public interface Parameterized {

    void addParameter(ParameterBlock pb);
    List<ParameterBlock> getParameters();
    SQLName getName();
}
