/*
 * Abstract content provider base holding only a per-thread Boolean flag.
 */
package net.mivorio.dev278432.app406510;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
