/*
 * Represents a CROSS or OUTER APPLY. The applied source becomes the join source, wrapped with no
 * joins of its own, or is null when the parse node has none. The enclosing TableSource is kept as
 * parent, and any apply token other than OUTER yields CROSS.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

public class Apply extends JoinExpression {
	public enum ApplyStyle {
		CROSS,
		OUTER
	};
	
	private final ApplyStyle style;
	private final TableSource parent;
	
	public Apply(TSqlParser.ApplyContext pt, TableSource parent) {
		super(pt, pt.source!=null?new TableSource(pt.source, new Source(pt.source)):null);
		this.parent = parent;
		// token type 123 marks OUTER APPLY
		this.style = pt.apply_style.getType() == TSqlLexer.OUTER ? ApplyStyle.OUTER : ApplyStyle.CROSS;
	}
	
	public ApplyStyle getStyle() {
		return style;
	}

	public TableSource getParent() {
		return parent;
	}

}
