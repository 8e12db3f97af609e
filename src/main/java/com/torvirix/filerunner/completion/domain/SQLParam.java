/*
 * Describes one SQL routine parameter for autocompletion, adding a default value, an OUTPUT flag,
 * optional and variadic flags, and an override replacement. The text shown after the parameter and
 * the editable replacement regions both come from the same three inputs. The override replacement
 * wins over the default and output flag. Instances come from the public constructors or from the
 * nested builder, which sets fields directly on one shared instance.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.ArrayList;
import java.util.List;

import org.fife.ui.autocomplete.ParameterizedCompletion;

public class SQLParam extends ParameterizedCompletion.Parameter {

	private String def;
	private boolean output;
	private boolean optional;
	private boolean variadic;
	private ParamReplacement extra;

	/**
	 * Used only by the builder, which fills the remaining fields afterwards.
	 */
	private SQLParam(Object type, String name) {
		super(type, name);
	}

	public SQLParam(Object type, String name, String def, boolean output) {
		super(type, name);
		this.def = def;
		this.output = output;
		this.extra = null;
	}

	public SQLParam(Object type, String name, ParamReplacement extra) {
		super(type, name);
		this.output = false;
		this.extra = extra;
		this.def = null;
	}

	public String getDefault() {
		return def;
	}

	public boolean isVariadic() {
		return variadic;
	}

	public boolean isOutput() {
		return output;
	}

	public boolean isOptional() {
		return optional;
	}

	/**
	 * The override text, when present, replaces everything else. Otherwise the default takes
	 * precedence and OUTPUT is appended only when there is no default, so def "0" with output
	 * gives " = 0".
	 */
	public String getExtraText() {
		String txt = "";
		if (def != null) {
			txt += " = " + def;
		}
		if (output && txt.length() == 0) {
			txt += " OUTPUT";
		}
		return extra != null ? extra.getText() : txt;
	}

	public List<ParamReplacement> getParameterExtraReplacement() {
		List<ParamReplacement> repl = new ArrayList<>();
		if (extra != null) {
			repl.add(extra);
		} else {
			if (def != null) {
				String text = " = " + def;
				// For def "10" the text is " = 10", and 3 and 3+2-1=4 are the first and last index
				// of "10" within it.
				repl.add(new ParamReplacement(text, 3, 3 + def.length() - 1, true));
			}
			if (output) {
				// 0 and 6 are the first and last index of the seven-character " OUTPUT", leading
				// space included.
				repl.add(new ParamReplacement(" OUTPUT", 0, 6));
			}
		}
		return repl;
	}

	public String getOutputString() {
		if (output) {
			return " OUTPUT";
		}
		return "";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		if (getType() != null) {
			sb.append(" ").append(getType());
		}
		sb.append(getExtraText());
		return sb.toString();
	}

	public static class SQLParamBuilder {
		private final SQLParam sp;

		public SQLParamBuilder(Object type, String name) {
			sp = new SQLParam(type, name);
		}

		public SQLParamBuilder defaultValue(String defaultValue) {
			sp.def = defaultValue;
			return this;
		}

		public SQLParamBuilder output(boolean output) {
			sp.output = output;
			return this;
		}

		public SQLParamBuilder optional(boolean optional) {
			sp.optional = optional;
			return this;
		}

		public SQLParamBuilder variadic(boolean variadic) {
			sp.variadic = variadic;
			return this;
		}

		public SQLParamBuilder description(String description) {
			sp.setDescription(description);
			return this;
		}

		public SQLParamBuilder extra(ParamReplacement extra) {
			sp.extra = extra;
			return this;
		}

		public SQLParam build() {
			return sp;
		}

	}
}
