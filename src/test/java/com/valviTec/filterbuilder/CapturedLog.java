package com.valviTec.filterbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps what a class logs while it is open.
 */
public final class CapturedLog extends Handler implements AutoCloseable {
	private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
	private final Logger logger;

	public CapturedLog(Class<?> source) {
		logger = Logger.getLogger(source.getName());
		logger.addHandler(this);
	}

	@Override
	public void publish(LogRecord record) {
		records.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		logger.removeHandler(this);
	}

	/**
	 * Whether a logged message, or the message of a logged Throwable, holds the text.
	 */
	public boolean contains(String text) {
		synchronized (records) {
			for (LogRecord record : records) {
				Throwable thrown = record.getThrown();
				if (String.valueOf(record.getMessage()).contains(text) || (null != thrown && String.valueOf(thrown.getMessage()).contains(text))) {
					return true;
				}
			}
		}
		return false;
	}
}
