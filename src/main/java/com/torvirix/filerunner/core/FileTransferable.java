package com.torvirix.filerunner.core;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts files on the clipboard as a file list, so they can be pasted into a file manager or mail
 * client.
 */
public class FileTransferable implements Transferable, ClipboardOwner {

	private final List<File> files;

	public FileTransferable(List<File> files) {
		this.files = new ArrayList<>(files);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return files;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Nothing is held that needs releasing.
	}
}
