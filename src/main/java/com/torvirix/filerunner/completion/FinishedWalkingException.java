/*
 * Unchecked signal that TokenFinder throws to end a parse-tree walk early.
 */
package com.torvirix.filerunner.completion;

public class FinishedWalkingException extends RuntimeException {

}
