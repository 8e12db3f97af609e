/*
 * Shows a message over a component, returning one of three choices or CLOSED; the default overload
 * defers to Feedbacker.display.
 */
package com.torvirix.filerunner.core;

import javax.swing.JComponent;

public interface IFeedback {
   enum IFeedbackResult {
      FIRST, SECOND, THIRD, CLOSED;
   }

   IFeedbackResult showMessage(JComponent target, String message);

   default IFeedbackResult showMessage(Feedbacker feedbacker) {
      return feedbacker.display();
   }
}
