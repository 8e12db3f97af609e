/*
 * Puts copied result text on the clipboard as plain and HTML data, and also offers the result set
 * itself under one extra flavor. The constructor calls AddRef on a non-null result set and
 * lostOwnership calls Release on it, so each instance pairs one AddRef with one Release.
 */
package com.torvirix.filerunner.view.results;

import com.siggemannen.core.ThreadUtils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

public class ResultBasicTransferable extends BasicTransferable implements ClipboardOwner {

	private final IResultSetTable rstm;
	
	public ResultBasicTransferable(String plainData, String htmlData, IResultSetTable rstm) {
		super(plainData, htmlData);
		this.rstm = rstm;
		if(this.rstm != null) {
			this.rstm.AddRef();
		}
	}

	@Override
	protected Object getRicherData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Returns the same object for every richer flavor requested, and null when no result set
		// was given.
		return rstm;
	}

	@Override
	protected DataFlavor[] getRicherFlavors() {
		return new DataFlavor[]{new DataFlavor(IResultSetTable.class, "ResultSetTableModel")};
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		if(this.rstm != null) {
			this.rstm.Release();
		}
		//Short pause after releasing the reference.
		ThreadUtils.sleep(50);		
	}
}
