/*
 * Declares access to a config, a windowed query's text and its cursor.
 */
package speedtest.task.api;

import android.database.Cursor;

import app.sdk.core.common.CommonConfig;

public interface DataAccess {

	CommonConfig getConfig();

	void setWindow(int start, int length);

	String getQueryText();

	Cursor getCursor();
}
