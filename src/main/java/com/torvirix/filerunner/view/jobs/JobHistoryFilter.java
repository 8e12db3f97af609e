package com.torvirix.filerunner.view.jobs;

/**
 * Restricts which history a HISTORY command loads. The history viewer passes none, and the SQL
 * Server Agent history loads every run.
 */
public class JobHistoryFilter {
}
