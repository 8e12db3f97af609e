/*
 * Helpers for Swing buttons and mouse input. One call builds a toolbar-style button and sets its
 * action, icon, text placement and window-wide shortcuts. isRightClick tells a context-menu click
 * apart from other clicks, and insertMouseListener splices a listener into a component's existing
 * listener order.
 */
package com.torvirix.filerunner.core;

import com.torvirix.filerunner.view.IconUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ButtonUtils {
   /**
    * The text serves as the action name and as the key that links each shortcut in the
    * WHEN_IN_FOCUSED_WINDOW input map to this action, so the strokes work without the button
    * having focus. A null action gives a button that does nothing when pressed.
    */
   public static <E extends AbstractButton> E createToolbarButton(Supplier<E> supplier, String text, String icon,
                                                                  boolean smallIcons, Runnable action, KeyStroke... strokes) {
      E button = supplier.get();
      button.setText(text);
      Action buttonAction = new AbstractAction(text, icon == null ? null : smallIcons ? IconUtils.getSmallIcon(icon) : IconUtils.getIcon(icon)) {
         @Override
         public void actionPerformed(ActionEvent evt) {
            if (action != null) {
               action.run();
            }
         }
      };
      button.setAction(buttonAction);
      // Small icons put the text beside the icon; large icons put it underneath.
      if (smallIcons) {
         button.setHorizontalTextPosition(SwingConstants.RIGHT);
      } else {
         button.setVerticalTextPosition(SwingConstants.BOTTOM);
      }
      button.setFocusable(false);
      for (KeyStroke stroke : strokes) {
         button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, text);
      }
      button.getActionMap().put(text, buttonAction);
      return button;
   }

   /**
    * True for the third mouse button, or on Mac OS X for a button-one press with Control held.
    */
   public static boolean isRightClick(MouseEvent e) {
      return e.getButton() == MouseEvent.BUTTON3 || (System.getProperty("os.name")
         .contains("Mac OS X") && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && (e.getModifiers() & InputEvent.CTRL_MASK) != 0);
   }

   /**
    * Every listener is removed and re-added so the new one lands at index. With [a, b], index 1
    * gives [a, new, b] and index 5 gives [a, b, new]. A negative index adds nothing.
    */
   public static void insertMouseListener(Component component, int index, MouseListener newListener) {
      MouseListener[] listeners = component.getMouseListeners();
      for (int i = 0; i < listeners.length; i++) {
         MouseListener listener = listeners[i];
         component.removeMouseListener(listener);
      }
      for (int i = 0; i < listeners.length; i++) {
         MouseListener listener = listeners[i];
         if (index == i) {component.addMouseListener(newListener);}
         component.addMouseListener(listener);
      }
      if (index > listeners.length - 1) {component.addMouseListener(newListener);}
   }

}
