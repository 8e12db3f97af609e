/*
 * An ordered run of items that MenuBuilder sets apart with separators.
 */
package com.torvirix.filerunner.view.menu;

import java.util.List;

public interface IMenuItemGroup extends IMenuComponent {

    List<IMenuItem> getContents();

}
