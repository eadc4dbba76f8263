/*
 * Base for list-changing work that shows a non-cancelable progress dialog on the UI thread before
 * the background step. When the step finishes, it tells the loader its content changed, finishes
 * the action mode and dismisses the dialog. Subclasses supply only doInBackground.
 */
package qualerex.emailpro.com.loaders;

import qualerex.emailpro.com.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.view.ActionMode;

public abstract class DialogTask extends AsyncTask<Object, Object, Object> {
    private ProgressDialog progressDialog;
    @SuppressWarnings("rawtypes")
    private Loader loader = null;
    private Context context;
    private ActionMode actionMode;
    
    /**
     * This constructor leaves actionMode null.
     */
    DialogTask(@SuppressWarnings("rawtypes") Loader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }
    
    DialogTask(@SuppressWarnings("rawtypes") Loader loader, Context context, ActionMode actionMode) {
    	this.loader = loader;
    	this.context = context;
    	this.actionMode = actionMode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void onPostExecute(Object result) {
    	// A started loader reloads at once; otherwise the change is recorded for
    	// takeContentChanged when loading starts again.
    	loader.onContentChanged();
    	// Any exception from finish, including a null actionMode from the two-argument
    	// constructor, is ignored so the dialog is still dismissed.
    	try {
    		actionMode.finish();
        } catch (Exception e) {
        }
        progressDialog.dismiss();
    }
}
