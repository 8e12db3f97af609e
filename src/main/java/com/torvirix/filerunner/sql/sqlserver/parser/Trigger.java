/*
 * Models a CREATE or ALTER TRIGGER statement. The constructor decides whether the trigger is DDL
 * or DML, records its name, and converts each body statement through a fresh SQLRuleVisitor. For
 * DML triggers it also records the target table and the operations that fire it. TriggerActionType
 * maps each operation to the SQL Server pseudo-tables, inserted and deleted, that its body can
 * read.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Statements;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class Trigger extends Statements {
	public Trigger(TSqlParser.CREATE_TRIGGERContext trigger) {
		// The stored context is the create_or_alter_trigger node, not the CREATE_TRIGGER wrapper
		// passed in, and getContext returns it.
		this.trigger = trigger.create_or_alter_trigger();
		TSqlParser.Create_or_alter_ddl_triggerContext ddlTrigger = trigger.create_or_alter_trigger().create_or_alter_ddl_trigger();
		TSqlParser.Create_or_alter_dml_triggerContext dmlTrigger = trigger.create_or_alter_trigger().create_or_alter_dml_trigger();
		if (ddlTrigger != null) {
			this.type = TriggerType.DDL;
			this.name = new SQLName(ddlTrigger.trig_name);
			for (TSqlParser.Sql_clausesContext clause : ddlTrigger.sql_clauses()) {
				this.addClause(new SQLRuleVisitor().visit(clause));
			}
			triggerTarget = null;

		} else if (dmlTrigger != null) {
			this.type = TriggerType.DML;
			this.name = new SQLName(dmlTrigger.trig_name);
			for (TSqlParser.Sql_clausesContext clause : dmlTrigger.sql_clauses()) {
				this.addClause(new SQLRuleVisitor().visit(clause));
			}
			// Each operation is mapped by testing DELETE, then UPDATE, then INSERT; FOR INSERT,
			// UPDATE gives [INSERT, UPDATE] in that order, and repeated operations are all added.
			for (TSqlParser.Dml_trigger_operationContext x : dmlTrigger.dml_trigger_operation()) {
				if (x.DELETE() != null) {
					action.add(TriggerActionType.DELETE);
				} else if (x.UPDATE() != null) {
					action.add(TriggerActionType.UPDATE);
				} else if (x.INSERT() != null) {
					action.add(TriggerActionType.INSERT);
				}
			}
			// A DML trigger without a parsed table gets a null target.
			triggerTarget = dmlTrigger.table != null ? new SQLName(dmlTrigger.table) : null;

		} else {
			// neither a DDL nor a DML trigger
			this.type = TriggerType.UNKNOWN;
			// Name and target are null here and no clauses or actions are recorded, so getName can
			// return null.
			this.name = null;
			triggerTarget = null;
		}
	}

	private final ParserRuleContext trigger;
	private final SQLName name;
	private final TriggerType type;
	private final SQLName triggerTarget;
	private final List<TriggerActionType> action = new ArrayList<>();
	private TriggerSubType subType;
	public static enum TriggerType {
		DDL, DML, UNKNOWN
	}
	public static enum TriggerSubType {
		FOR, AFTER, INSTEAD_OF,
	}
	public static enum TriggerActionType {
		/**
		 * UPDATE lists both pseudo-tables because an update exposes the new rows as inserted and
		 * the old rows as deleted.
		 */
		INSERT("inserted"), DELETE("deleted"), UPDATE("inserted", "deleted"),
		;
		private final List<String> actionNames = new ArrayList<>();
		private TriggerActionType(String... types) {
			this.actionNames.addAll(Arrays.asList(types));
		}
		/**
		 * Returns the enum's own list, not a copy; the wildcard type blocks adding anything but
		 * null through it.
		 */
		public List<? extends String> getActionNames() {
			return this.actionNames;
		}
	}
	
	@Override
	public ParserRuleContext getContext() {
		return trigger;
	}
	public TriggerType getType() {
		return this.type;
	}
	public SQLName getName() {
		return this.name;
	}
	public SQLName getTriggerTarget() {
		return this.triggerTarget;
	}
	/**
	 * Returns the live list, so changes made by callers show up in this trigger.
	 */
	public List<TriggerActionType> getAction() {
		return action;
	}
}
