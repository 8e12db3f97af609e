/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.torvirix.filerunner.transfer;

public interface IDataTransfer {

}
