/*
 * Wraps a NetCDF Variable for lists and combos; toString shows its full name, and equality stays
 * identity.
 */
package com.torvirix.filerunner.imports.grib;

import com.torvirix.filerunner.view.core.ILabel;

import ucar.nc2.Variable;

/**
 * Wraps an {@link Variable} and implements {@link ILabel}
 */
class VariableWrapper implements ILabel {
    private final Variable v;

    VariableWrapper(Variable v) {
        this.v = v;
    }

    @Override
    public String toString() {
        return getV().getName();
    }

    public Variable getV() {
        return v;
    }
}
