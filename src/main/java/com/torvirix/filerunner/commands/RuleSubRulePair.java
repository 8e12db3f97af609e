package com.torvirix.filerunner.commands;

/**
 * Mutable holder pairing a rule class and a sub-rule class with their two integer ids. Nothing is
 * validated, and null classes are accepted. equals and hashCode are not overridden, so two pairs
 * holding the same values are not equal.
 */
public class RuleSubRulePair {
	private Class ruleClass;
	private Class subRuleClass;
	private int ruleClassId;
	private int ruleSubRuleId;

	public RuleSubRulePair(Class ruleClass, Class subRuleClass, int ruleClassId, int ruleSubRuleId) {
		super();
		this.ruleClass = ruleClass;
		this.subRuleClass = subRuleClass;
		this.ruleClassId = ruleClassId;
		this.ruleSubRuleId = ruleSubRuleId;
	}

	/**
	 * @return the ruleClass
	 */
	public Class getRuleClass() {
		return ruleClass;
	}

	/**
	 * @param ruleClass
	 *            the ruleClass to set
	 */
	public void setRuleClass(Class ruleClass) {
		this.ruleClass = ruleClass;
	}

	/**
	 * @return the subRuleClass
	 */
	public Class getSubRuleClass() {
		return subRuleClass;
	}

	/**
	 * @param subRuleClass
	 *            the subRuleClass to set
	 */
	public void setSubRuleClass(Class subRuleClass) {
		this.subRuleClass = subRuleClass;
	}

	/**
	 * @return the ruleClassId
	 */
	public int getRuleClassId() {
		return ruleClassId;
	}

	/**
	 * @param ruleClassId
	 *            the ruleClassId to set
	 */
	public void setRuleClassId(int ruleClassId) {
		this.ruleClassId = ruleClassId;
	}

	/**
	 * @return the ruleSubRuleId
	 */
	public int getRuleSubRuleId() {
		return ruleSubRuleId;
	}

	/**
	 * @param ruleSubRuleId
	 *            the ruleSubRuleId to set
	 */
	public void setRuleSubRuleId(int ruleSubRuleId) {
		this.ruleSubRuleId = ruleSubRuleId;
	}

}
