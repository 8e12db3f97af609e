/*
 * Numeric literal that records sign, currency and bit-not applied by surrounding unary operators.
 * The state is changed through UnaryNumberExpression calls that return the same object, and it
 * shows up in toString.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class DecimalExpression extends TerminalExpression implements UnaryNumberExpression {
    private boolean negative = false;
    private String currencyCode;
    private boolean bitNot = false;

    public DecimalExpression(TerminalNode node) {
        super(node);
    }

    public DecimalExpression(Token t) {
        super(new TerminalNodeImpl(t));
    }

    @Override
    public UnaryNumberExpression negate() {
        // Toggles the sign, so negating twice restores the original.
        negative = !negative;
        return this;
    }

    @Override
    public String toString() {
        // Text "5" negated gives "Decimal: -5". With bit-not as well it gives "~Decimal: -5", and
        // with currency C it gives "Currency: C-5".
        return (bitNot ? "~" : "") + (currencyCode != null ? "Currency: " + currencyCode : "Decimal: ") + (negative ? "-" : "") + terminal;
    }

    @Override
    public UnaryNumberExpression currency(String currency) {
        // Replaces any earlier currency; the sign and bit-not flags are kept.
        this.currencyCode = currency;
        return this;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public UnaryNumberExpression bitNot() {
        this.bitNot = !bitNot;
        return this;
    }
}
