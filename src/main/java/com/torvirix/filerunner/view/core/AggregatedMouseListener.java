/*
 * Takes over every mouse and mouse-motion listener of one component and dispatches each event to
 * them itself, stopping as soon as one of them consumes it. The constructor moves the component's
 * listeners into two lists and registers itself in their place; unwrapListener reverses this once.
 * Wrapping a component whose first listener is already an aggregator unwraps that one first, so
 * aggregators do not nest. On a JXTableHeader, listeners added after wrapping are pulled into the
 * lists when the next event arrives.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.JXTableHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregatedMouseListener implements MouseListener, MouseMotionListener{

	private final List<MouseListener> listenerList = new ArrayList<>();
	private final List<MouseMotionListener> motionListenerList = new ArrayList<>();
	private final Component c;
	private final static Logger LOGGER = LoggerFactory.getLogger(AggregatedMouseListener.class);
	/**
	 * Once true, the component has its own listeners back and checkListeners stops absorbing new
	 * ones.
	 */
	private volatile boolean unwrapped = false;

	public AggregatedMouseListener(Component c){

		MouseListener[] listeners = checkAndUnwrap(c);

		// Walking the array backwards stores the last reported listener first; unwrapListener
		// walks the list backwards again to restore the component's original order.
		for (int i = listeners.length - 1; i >= 0 ; i--) {
			listenerList.add(listeners[i]);
			c.removeMouseListener(listeners[i]);
		}
		MouseMotionListener[] ml = c.getMouseMotionListeners();
		for (int i = ml.length - 1; i >= 0 ; i--) {
			motionListenerList.add(ml[i]);
			c.removeMouseMotionListener(ml[i]);
		}

		c.addMouseListener(this);
		c.addMouseMotionListener(this);

		this.c = c;
	}


	/**
	 * If the first listener is a wrapping listener, unwrap it and return the resulting listeners.
	 */
	private MouseListener[] checkAndUnwrap(Component c) {
		MouseListener[] listeners = c.getMouseListeners();

		MouseListener[] copy = listeners;

		if (copy.length == 0){
			return listeners;
		}
		MouseListener first = copy[0];
		// Unwrapping puts the inner listeners back on the component, so the fresh
		// getMouseListeners call below returns them instead of the old aggregator. Only the first
		// listener is checked.
		if (first instanceof AggregatedMouseListener){
			((AggregatedMouseListener)first).unwrapListener();
		}
		return c.getMouseListeners();
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		// Consumption is checked before each listener, so a listener that consumes the event hides
		// it from every listener after it.
		checkListeners();
		for (MouseListener l: listenerList) {
			if (e.isConsumed()){
				return;
			}
			l.mouseClicked(e);
		}

	}
	@Override
	public void mousePressed(MouseEvent e) {
		checkListeners();

		for (MouseListener l: listenerList) {
			if (e.isConsumed()){
				return;
			}
			l.mousePressed(e);
		}

	}
	@Override
	public void mouseReleased(MouseEvent e) {
		checkListeners();
		for (MouseListener l: listenerList) {
			if (e.isConsumed()){
				return;
			}
			l.mouseReleased(e);
		}

	}
	@Override
	public void mouseEntered(MouseEvent e) {
		checkListeners();
		for (MouseListener l: listenerList) {
			if (e.isConsumed()){
				return;
			}
			// Entered, exited and moved catch and log a listener's exception and go on to the next
			// listener; click, press, release and drag do not.
			try {
				l.mouseEntered(e);
			}catch (Exception ex){
				LOGGER.error("Error occured when mouse entered component:"+c,ex);
			}
		}

	}
	@Override
	public void mouseExited(MouseEvent e) {
		checkListeners();
		for (MouseListener l: listenerList) {
			if (e.isConsumed()){
				return;
			}
			try {
				l.mouseExited(e);
			}catch (Exception ex){
				LOGGER.error("Error occured when mouse entered component:" + c, ex);
			}
		}

	}
	public synchronized void unwrapListener(){
		// A second call, for example from another aggregator's checkAndUnwrap, returns at once.
		if (unwrapped) {
			return;
		}
		unwrapped = true;
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);

		for (int i = listenerList.size() -1; i >= 0; i--){
			c.addMouseListener(listenerList.get(i));
		}

		for (int i = motionListenerList.size() -1; i >= 0; i--){
			c.addMouseMotionListener(motionListenerList.get(i));
		}

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		checkListeners();
		for (MouseMotionListener l: motionListenerList) {
			if (e.isConsumed()){
				return;
			}
			l.mouseDragged(e);
		}

	}
	@Override
	public void mouseMoved(MouseEvent e) {
		checkListeners();
		for (MouseMotionListener l: motionListenerList) {
			if (e.isConsumed()){
				return;
			}
			try{
				l.mouseMoved(e);
			}catch (Exception ex){
				LOGGER.error("Error occured when mouse entered component:"+c,ex);
			}
		}


	}

	private void checkListeners(){
		if (unwrapped){
			return;
		}
		if (!(c instanceof JXTableHeader)){
			return;
		}
		// More than one listener means something besides this aggregator has been added to the
		// header.
		if (c.getMouseListeners().length > 1){
			for (MouseListener m: c.getMouseListeners()) {
				if (m instanceof AggregatedMouseListener){
					continue;
				}
				boolean listener = false;
				for (int i = listenerList.size() -1; i >= 0; i--){
					// A new listener that is an instance of a stored listener's class takes that
					// one's place and position, otherwise it is appended and runs last. In both
					// cases it is removed from the component, so events reach it only through this
					// aggregator.
					if (listenerList.get(i).getClass().isInstance(m)){
						listenerList.set(i,m);
						listener = true;
						break;
					}
				}
				if (!listener){
					listenerList.add(m);
				}
				c.removeMouseListener(m);
			}
		}
		if (c.getMouseMotionListeners().length > 1){
			for (MouseMotionListener m: c.getMouseMotionListeners()) {
				if (m instanceof AggregatedMouseListener){
					continue;
				}
				for (int i = motionListenerList.size() -1; i >= 0; i--){
					if (motionListenerList.get(i).getClass().isInstance(m)){
						motionListenerList.set(i,m);
						c.removeMouseMotionListener(m);
						break;
					}
				}
			}
		}
	}
}
