package com.torvirix.filerunner.imports.grib;

import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.filerunner.imports.core.SimpleProgressStatus;
import com.siggemannen.core.storage.IResult;
import com.siggemannen.core.storage.IStorer;
import com.siggemannen.core.storage.Result;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands the rows a grid file store produces on one thread to a table insert running on another.
 * The queue is bounded, so the reader waits while the database catches up; flush marks the end.
 * Both sides stop waiting once the import is cancelled.
 */
public class BulkStorer implements IStorer, IBulk {

    private static final int CAPACITY = 10_000;
    private static final long WAIT_MS = 100;
    /**
     * Put after the last row; compared by identity.
     */
    private static final Object[] END = new Object[0];

    private final BlockingQueue<Object[]> queue = new ArrayBlockingQueue<>(CAPACITY);
    private final SimpleProgressStatus status;
    private Object[] current;
    private int rows;

    public BulkStorer(SimpleProgressStatus status) {
        this.status = status;
    }

    @Override
    public void add(Object[] row) throws Exception {
        put(row);
    }

    @Override
    public IResult flush() throws Exception {
        put(END);
        return new Result();
    }

    private void put(Object[] row) throws InterruptedException {
        while (!queue.offer(row, WAIT_MS, TimeUnit.MILLISECONDS)) {
            // Nobody takes rows after a cancel, so waiting longer would never end.
            if (status.isCancelled()) {
                return;
            }
        }
    }

    @Override
    public boolean next() {
        try {
            while (!status.isCancelled()) {
                Object[] row = queue.poll(WAIT_MS, TimeUnit.MILLISECONDS);
                if (row == END) {
                    return false;
                }
                if (row != null) {
                    current = row;
                    return true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    @Override
    public Object[] getData() {
        if (++rows % 10_000 == 0) {
            status.status("Imported " + rows + " rows");
        }
        return current;
    }

    /**
     * The rows handed to the insert so far.
     */
    public int getRows() {
        return rows;
    }
}
