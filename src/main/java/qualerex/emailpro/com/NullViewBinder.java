package qualerex.emailpro.com;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Returning false for every view makes SimpleCursorAdapter apply its own default binding to each
 * column.
 */
final class NullViewBinder implements SimpleCursorAdapter.ViewBinder 
{
	@Override
	public final boolean setViewValue(View v, Cursor c, int columnIndex) 
	{
		return false;
	}
}
