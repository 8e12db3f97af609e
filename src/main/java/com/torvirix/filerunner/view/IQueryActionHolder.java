/*
 * Provides one setter for the SQL action and three getters for other query actions.
 */
package com.torvirix.filerunner.view;

import javax.swing.Action;

public interface IQueryActionHolder {
    void setSQLAction(Action action);

    Action getValidateSQLAction();

    Action getRecurringActionDropDown();

    Action getEstimatedQueryPlanAction();
}
