// Stand-in for the outside library com.siggemannen.binding: base panel of presenter views.
package com.siggemannen.binding;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class AView extends JPanel {

	public AView() {
		super();
	}
}
