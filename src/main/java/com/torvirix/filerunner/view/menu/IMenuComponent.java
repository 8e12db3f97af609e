/*
 * Common type for menu items and item groups, so both can be ordered together.
 */
package com.torvirix.filerunner.view.menu;

public interface IMenuComponent {

}
