/*
 * Feeds an ExpandableListView of mail rows. Each top-level row is a message, and messages sharing
 * an account id and a subject (with one leading "Re: ", "RE: ", "Fwd: " or "FWD: " removed) form a
 * thread shown as that row's children. Callers fill it through addEnvelope, putChildren and
 * setEnvelopes, and row binding looks threads up by that key on every call. A tap either starts a
 * load task, guarded by pendingLoad, that marks the message read in EmailDatabase and then opens
 * it through openEnvelope, or, while the static actionMode is showing, becomes a click on the
 * row's checkbox. Checking rows sets setRead(true) on the message and records its database row id
 * and derived keys in several parallel lists, which toggleSelectAll and clearSelection rebuild or
 * empty together.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.ComposeMail;
import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.MessageActivity;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.MailMessage;
import qualerex.emailpro.com.interfaces.Recipient;
import qualerex.emailpro.com.service.MyCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMainExpandableAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    Activity activity;
    /**
     * Top-level rows in display order; getGroup, getGroupCount and every position-based loop index
     * into this list.
     */
    ArrayList groups;
    /**
     * Maps a thread key (account id followed by the subject without one reply or forward prefix)
     * to the ArrayList of MailMessage rows in that thread, filled by putChildren.
     */
    HashMap childrenByKey;
    private ExpandableListView listView;
    /**
     * Set by disableSelection; hides the checkboxes and drops their listeners in both row views.
     */
    private boolean selectionDisabled;
    EmailDatabase mailStore;
    /**
     * Selection is held in parallel lists that onCheckBoxClicked, selectEnvelope, toggleSelectAll
     * and clearSelection keep in step: the checked MailMessage objects here, their database row
     * ids in checkedRowIds, and each row id again in either encryptedRowIds or attachmentRowIds.
     */
    ArrayList selectedEnvelopes;
    /**
     * Static, so the select-all toggle state is shared by every instance of this adapter and
     * outlives any one of them.
     */
    static boolean selectAll = false;
    /**
     * When true, the next notifyDataSetChanged drops the static actionMode reference;
     * clearSelection sets it, and checking a row or running toggleSelectAll resets it.
     */
    Boolean pendingClear;
    ArrayList checkedRowIds;
    ArrayList attachmentRowIds;
    ArrayList encryptedRowIds;
    /**
     * Messages passed in through setEnvelopes; collectRowIds walks them to build the row id list
     * sent along when a message is opened.
     */
    private ArrayList allEnvelopes;
    /**
     * Bare message ids of selected rows that are not in Inbox, Sent or Outbox and pass the
     * attachment-flag-or-too-large test.
     */
    ArrayList selectedKeys;
    /**
     * Recipient objects used as keys: name holds the account id, type the message id and address a
     * folder name or a label such as "Encrypted".
     */
    ArrayList selectedMailKeys;

    private LayoutInflater inflater;
    String currentFolder;
    /**
     * Public and static, so every adapter instance sees the same action mode; null means no
     * selection bar is showing and taps open messages.
     */
    public static ActionMode actionMode;
    Context context;
    MyCallback callback;
    String filteredAccount;
    Boolean hasSelection;
    /**
     * Each map handed to addEnvelope, appended in the same order as groups.
     */
    private ArrayList envelopeMaps;
    /**
     * True from the moment a tap starts a load task until onLoadFinished runs; while it is set,
     * further taps start no new task.
     */
    boolean pendingLoad;
    /**
     * The message a load task marked read, opened once the task is done.
     */
    private MailMessage loadedEnvelope;


    /**
     * Any action mode left over from an earlier adapter is finished here, so a new adapter starts
     * with no selection bar and empty selection lists.
     */
    public MyMainExpandableAdapter(Activity activity, Context context) {
        hasSelection = false;
        selectedEnvelopes = new ArrayList();
        pendingClear = false;
        checkedRowIds = new ArrayList();
        attachmentRowIds = new ArrayList();
        encryptedRowIds = new ArrayList();
        selectedKeys = new ArrayList();
        selectedMailKeys = new ArrayList();
        currentFolder = "";
        filteredAccount = "";
        selectionDisabled = false;
        this.pendingLoad = false;
        this.activity = activity;
        this.context  = context;

        mailStore = new EmailDatabase(context);

        if (actionMode != null){
            actionMode.finish();
            actionMode = null;
        }

        // The callback gets this adapter and is the one passed to startActionMode in
        // onCheckBoxClicked and startSelectionMode.
        callback = new MyCallback(activity, this);

        inflater = LayoutInflater.from(context);

        allEnvelopes = new ArrayList();
        groups = new ArrayList();
        childrenByKey = new HashMap();
        envelopeMaps = new ArrayList();

    }

    /**
     * Clears the load guard so the next tap can start another load task; onMessageLoaded calls it.
     */
    void onLoadFinished() {
        pendingLoad = false;
    }

    /**
     * Runs on a load task's worker thread: marks the tapped message read and remembers it.
     */
    void saveMarkDownMessageToDB(MailMessage envelope) {
        mailStore.markReadAndGetRowId(currentFolder, envelope.getAccountId(), envelope.getMessageId());
        // The flag is also set on the in-memory object, and any non-zero read flag draws the row
        // in normal type, so the redraw in onMessageLoaded shows it read without reloading.
        envelope.setReadFlag(4);
        loadedEnvelope = envelope;
    }

    /**
     * Runs on the UI thread once the load task is done: opens the remembered message.
     */
    void onMessageLoaded() {
        // The guard is released and the list redrawn before the new activity is started for
        // loadedEnvelope.
        onLoadFinished();
        notifyDataSetChanged();
        openEnvelope(loadedEnvelope);
    }

    /**
     * The map must hold the message under "EnvelopeWithNoContent"; a missing entry adds null to
     * groups. Each call redraws the list, so adding n messages notifies n times.
     */
    public final void addEnvelope(HashMap hashMap){
        groups.add((MailMessage) hashMap.get("EnvelopeWithNoContent"));
        envelopeMaps.add(hashMap);
        notifyDataSetChanged();
    }

    /**
     * Replaces any list already stored under the key and does not notify, so the thread shows only
     * on the next redraw.
     */
    public final void putChildren(String key, ArrayList childrenList){
        childrenByKey.put(key, childrenList);
    }




    /**
     * Resolves the thread key for the group and returns the entry at childPosition in the raw
     * thread list. A missing key throws NullPointerException, which getChildrenCount catches but
     * this method does not.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String subjectParent = ((MailMessage) groups.get(groupPosition)).getAccountId();
        String parent = ((MailMessage) groups.get(groupPosition)).getMessageSubject();
        // Threads are keyed without the reply or forward prefix
        if ((parent.startsWith("Re: ")) || (parent.startsWith("RE: ")) || (parent.startsWith("Fwd: ")) || (parent.startsWith("FWD: "))) {
            // Example: "Re: Lunch" gives indexOf(": ") of 2 and a start of 4, leaving "Lunch".
            // Only one prefix is removed, so "Re: Fwd: Lunch" leaves "Fwd: Lunch".
            int start = parent.indexOf(": ") + 2;
            parent = parent.substring(start, parent.length());
        }
        // The key is the account id directly followed by the stripped subject, with no separator
        // between them.
        return ((ArrayList)childrenByKey.get(subjectParent + parent)).get(childPosition);

    }

    /**
     * Ids are plain positions, in line with hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one thread message into the shared row layout, filling a fresh holder with
     * findViewById on every call instead of keeping it as a view tag. The whole body sits in a try
     * block that swallows any exception, so a failing row is returned bound only as far as it got,
     * or null if inflation itself failed.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        try {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.inbox_row_layout, parent, false);
                convertView.setRight(50);

            }

            MainRowHolder rowHolder = new MainRowHolder();

            rowHolder.attachmentIcon = convertView.findViewById(R.id.i_row_attachment_icon);
            rowHolder.checkBox = convertView.findViewById(R.id.i_row_check_box);
            rowHolder.dateView = convertView.findViewById(R.id.i_row_date);
            rowHolder.indicatorView = convertView.findViewById(R.id.i_row_indicator);
            rowHolder.secureIcon = convertView.findViewById(R.id.i_row_secure_icon);
            rowHolder.senderView = convertView.findViewById(R.id.i_row_sender);
            rowHolder.spacingView = convertView.findViewById(R.id.i_row_spacing);
            rowHolder.subjectView = convertView.findViewById(R.id.i_row_subject);
            rowHolder.toggleButton = convertView.findViewById(R.id.i_row_importance_toggle_icon);

            rowHolder.secureIcon.setColorFilter(0xffcc0000);

            MailMessage envelope = (MailMessage) getChild(groupPosition, childPosition);

            // A read flag of 0 draws a bold sender on a light gray background; any other value
            // draws normal type on a transparent background.
            if (envelope.getReadFlag() == 0) {
                rowHolder.senderView.setTypeface(null, Typeface.BOLD);
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                rowHolder.senderView.setTypeface(null, Typeface.NORMAL);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Child rows hide the checkbox with GONE, while getGroupView uses INVISIBLE, which
            // still keeps its space.
            if (selectionDisabled) {
                rowHolder.checkBox.setVisibility(View.GONE);
                rowHolder.checkBox.setOnClickListener(null);
            } else {
                // The checked state mirrors the message's isRead() mark, which onCheckBoxClicked
                // and selectEnvelope set as rows are picked.
                rowHolder.checkBox.setChecked(envelope.isRead());
                rowHolder.checkBox.setOnClickListener(new GroupCheckClickListener(this, groupPosition, true, envelope));
            }

            rowHolder.indicatorView.setVisibility(View.GONE);

            rowHolder.senderView.setText(envelope.getSenderOrRecipients());
            rowHolder.subjectView.setText(envelope.getMessageSubject());

            // Takes the characters at indices 5 to 9 of the message id and turns each '-' into
            // '/'. An id shorter than 10 characters throws here, and the surrounding catch
            // swallows it.
            String dateString = envelope.getMessageId().substring(5, 10);

            rowHolder.dateView.setText(dateString.replace("-", "/"));

            // getAttachmentFlag() and getEncryptedFlag() are passed straight to setVisibility, so they must hold
            // View.VISIBLE, INVISIBLE or GONE values.
            rowHolder.attachmentIcon.setVisibility(envelope.getAttachmentFlag());
            rowHolder.secureIcon.setVisibility(envelope.getEncryptedFlag());

            // The star toggle works only when the folder is Inbox, compared case-insensitively,
            // and shows checked when getStarFlag() is 0; in any other folder it is made INVISIBLE.
            if (currentFolder.equalsIgnoreCase("Inbox")) {
                rowHolder.toggleButton.setChecked(envelope.getStarFlag() == 0);
                // The listener gets false and this child's index, where getGroupView passes true
                // and -1.
                rowHolder.toggleButton.setOnClickListener(new ChildCheckListener(this, envelope, false, groupPosition, childPosition));
            } else {
                rowHolder.toggleButton.setVisibility(View.INVISIBLE);
            }

            rowHolder.spacingView.setVisibility(View.INVISIBLE);

        }catch (Exception ignored){}


        return convertView;
    }

    /**
     * Looks up the thread list by the same key as getChild, and any failure, such as a missing
     * key, counts as 0. A thread of one message also reports 0, so a lone message is a plain group
     * with nothing to expand: sizes 0 and 1 give 0, 2 gives 2 and 5 gives 5.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            String subjectParent = ((MailMessage) groups.get(groupPosition)).getAccountId();
            String parent = ((MailMessage) groups.get(groupPosition)).getMessageSubject();
            if ((parent.startsWith("Re: ")) || (parent.startsWith("RE: ")) || (parent.startsWith("Fwd: ")) || (parent.startsWith("FWD: "))) {
                int start = parent.indexOf(": ") + 2;
                parent = parent.substring(start, parent.length());
            }
            count = ((ArrayList)childrenByKey.get(subjectParent + parent)).size();
        }catch (Exception ignored){}

        return count < 2 ? 0 : count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group's top row, including the color tag and the expand indicator, and takes its
     * bold styling and checkbox state from the thread's children when it has any. Unlike
     * getChildView there is no try block, so an exception here reaches the list.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inbox_row_layout, parent, false);
        }

        MainRowHolder rowHolder = new MainRowHolder();

        rowHolder.attachmentIcon = convertView.findViewById(R.id.i_row_attachment_icon);
        rowHolder.checkBox = convertView.findViewById(R.id.i_row_check_box);
        rowHolder.dateView = convertView.findViewById(R.id.i_row_date);
        rowHolder.indicatorView = convertView.findViewById(R.id.i_row_indicator);
        rowHolder.secureIcon = convertView.findViewById(R.id.i_row_secure_icon);
        rowHolder.senderView = convertView.findViewById(R.id.i_row_sender);
        rowHolder.spacingView = convertView.findViewById(R.id.i_row_spacing);
        rowHolder.subjectView = convertView.findViewById(R.id.i_row_subject);
        rowHolder.toggleButton = convertView.findViewById(R.id.i_row_importance_toggle_icon);
        rowHolder.colorTag = convertView.findViewById(R.id.i_row_color_tag);

        rowHolder.secureIcon.setColorFilter(0xffcc0000);

        MailMessage envelope = (MailMessage) getGroup(groupPosition);

        rowHolder.senderView.setText(envelope.getSenderOrRecipients());
        rowHolder.subjectView.setText(envelope.getMessageSubject());

        String dateString = envelope.getMessageId().substring(5, 10);

        rowHolder.dateView.setText(dateString.replace("-", "/"));

        // This is either 0 or at least 2, because getChildrenCount never returns 1.
        int childrenCount = getChildrenCount(groupPosition);

        // An unread group row is always bold; only when the group message itself is read do its
        // children decide the styling.
        if (envelope.getReadFlag() == 0) {
            rowHolder.senderView.setTypeface(null, Typeface.BOLD);
            convertView.setBackgroundColor(Color.LTGRAY);
        } else {
            if (childrenCount != 0) {

                // One unread child is enough: the loop stops there, so the thread shows as unread.
                for (int i = 0; i < childrenCount; i++) {
                    final MailMessage childEnvelope = (MailMessage) getChild(groupPosition, i);

                    if (childEnvelope.getReadFlag() == 0) {
                        rowHolder.senderView.setTypeface(null, Typeface.BOLD);
                        convertView.setBackgroundColor(Color.LTGRAY);
                        break;
                    } else {
                        rowHolder.senderView.setTypeface(null, Typeface.NORMAL);
                        convertView.setBackgroundColor(Color.TRANSPARENT);

                    }
                }
            } else {
                rowHolder.senderView.setTypeface(null, Typeface.NORMAL);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        rowHolder.attachmentIcon.setVisibility(envelope.getAttachmentFlag());
        rowHolder.secureIcon.setVisibility(envelope.getEncryptedFlag());

        if (currentFolder.equalsIgnoreCase("Inbox")) {
            rowHolder.toggleButton.setChecked(envelope.getStarFlag() == 0);
            // Passes true and -1 as the child index, marking this as the group row's toggle.
            rowHolder.toggleButton.setOnClickListener(new ChildCheckListener(this, envelope, true, groupPosition, -1));
        } else {
            rowHolder.toggleButton.setVisibility(View.INVISIBLE);
        }

        // getColorTag() is used directly as an ARGB color for the tag icon.
        rowHolder.colorTag.setColorFilter(envelope.getColorTag());
        rowHolder.colorTag.setBackgroundColor(envelope.getColorTag());

        if (selectionDisabled) {
            rowHolder.checkBox.setVisibility(View.INVISIBLE);
            rowHolder.checkBox.setOnClickListener(null);
        } else {
            // Group rows pass false and no message, while child rows pass true and their own
            // message.
            rowHolder.checkBox.setOnClickListener(new GroupCheckClickListener(this, groupPosition, false, null));
        }

        // A thread's checkbox is checked only when every child has isRead() true. For example,
        // children marked [true, false, true] leave it unchecked at the second child; when all are
        // true, child 0's mark is used, which is then true.
        if (childrenCount != 0) {
            boolean areAllChecked = true;

            for (int i = 0; i < childrenCount; i++) {
                MailMessage childEnvelope = (MailMessage) getChild(groupPosition, i);

                if (!childEnvelope.isRead()) {
                    areAllChecked = false;
                    rowHolder.checkBox.setChecked(false);
                    break;
                }
            }

            if (areAllChecked) {
                rowHolder.checkBox.setChecked(((MailMessage) getChild(groupPosition, 0)).isRead());
            }
        } else {
            // A single message uses its own mark.
            rowHolder.checkBox.setChecked(((MailMessage) groups.get(groupPosition)).isRead());
        }

        // Because getChildrenCount gives 0 or at least 2, this matches childrenCount being 0. The
        // indicator is rotated 360 degrees on X when expanded and 180 when collapsed.
        if (getChildrenCount(groupPosition) < 2) {
            rowHolder.indicatorView.setVisibility(View.GONE);
        } else {
            rowHolder.indicatorView.setVisibility(View.VISIBLE);
            if (isExpanded)
                rowHolder.indicatorView.setRotationX(360);
            else
                rowHolder.indicatorView.setRotationX(180);

        }

        return convertView;

    }

    /**
     * Positions serve as ids, so ids do not stay the same across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Once clearSelection has set pendingClear, each redraw sets the static actionMode to null, so
     * later taps open messages again instead of clicking checkboxes.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if ((pendingClear) && (actionMode != null)){
            actionMode = null;
        }
    }

    /**
     * Outside action mode, a tap starts a ChildLoadTask for this group and child, unless a load is
     * already pending. Inside action mode, the tap becomes a click on the row's checkbox, which
     * runs its listener. It returns false in both cases.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        if (actionMode == null) {
            if (!pendingLoad) {
                // Set before the task starts, so a second tap that arrives before onLoadFinished
                // is ignored.
                pendingLoad = true;
                ChildLoadTask childLoadTask = new ChildLoadTask(this);
                childLoadTask.setPosition(groupPosition);
                childLoadTask.setChildIndex(childPosition);
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // waiting on the default serial executor.
                childLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            CheckBox checkBox = v.findViewById(R.id.i_row_check_box);
            checkBox.performClick();

        }

        return false;
    }

    /**
     * Groups holding a thread of 2 or more return false without starting a task, leaving expand
     * and collapse to the list's default handling. A single-message group acts like onChildClick:
     * it starts a GroupLoadTask, or clicks the checkbox in action mode.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        boolean isEmpty = getChildrenCount(groupPosition) <= 0;

        if (!isEmpty){
            getChild(groupPosition, 0);
        }else{
            if (actionMode == null) {
                if (!pendingLoad){
                    pendingLoad = true;
                    GroupLoadTask groupLoadTask = new GroupLoadTask(this);
                    groupLoadTask.setPosition(groupPosition);
                    groupLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                CheckBox checkBox = v.findViewById(R.id.i_row_check_box);
                checkBox.performClick();
            }
        }

        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Sent on as the "FilteredAccount" extra in openEnvelope.
     */
    public final void setFilteredAccount(String accountFrom){
        filteredAccount = accountFrom;
    }
    /**
     * The folder controls the star toggle and is the first argument of every row-id lookup in
     * EmailDatabase, so set it before rows are bound or selected.
     */
    public final void setFolder(String label){
        currentFolder = label;
    }

    public final String getFolder() {
        return currentFolder;
    }
    /**
     * Needs an active actionMode, since both branches set its title. All six lists are first
     * replaced with new ones, so lists handed out earlier by the getters stop being updated. When
     * selectAll is false, every thread child, or the lone group message, goes through
     * selectEnvelope; otherwise all marks are cleared and the title shows 0.
     */
    public final void toggleSelectAll() {
        pendingClear = false;

        selectedKeys = new ArrayList();
        selectedMailKeys = new ArrayList();
        checkedRowIds = new ArrayList();
        attachmentRowIds = new ArrayList();
        encryptedRowIds = new ArrayList();
        selectedEnvelopes = new ArrayList();

        if (!selectAll) {

            // Example: one thread of 3 and one single message give 3 + 1 = 4 selectEnvelope calls
            // and a title of "4", if the row ids are distinct.
            for (int i = 0; i < groups.size(); i++) {

                if (getChildrenCount(i) > 0) {

                    for (int j = 0; j < getChildrenCount(i); j++) {
                        MailMessage childEnvelope = (MailMessage) getChild(i, j);

                        selectEnvelope(childEnvelope);
                    }

                } else {
                    MailMessage envelope = (MailMessage) groups.get(i);

                    selectEnvelope(envelope);

                }
            }

            actionMode.setTitle(String.valueOf(checkedRowIds.size()) + " " + context.getResources().getString(R.string.checked));
            selectAll = true;

        } else {

            for (int i = 0; i < groups.size(); i++) {

                ((MailMessage) groups.get(i)).setRead(false);

                if (getChildrenCount(i) > 0) {

                    for (int j = 1; j < getChildrenCount(i); j++) {

                        ((MailMessage) getChild(i, j)).setRead(false);

                    }
                }

            }

            if (selectedKeys != null)
                selectedKeys.clear();

            if (selectedMailKeys != null)
                selectedMailKeys.clear();

            if (checkedRowIds != null)
                checkedRowIds.clear();

            if (attachmentRowIds != null)
                attachmentRowIds.clear();

            if (encryptedRowIds != null)
                encryptedRowIds.clear();

            if (selectedEnvelopes != null)
                selectedEnvelopes.clear();

            selectAll = false;
            actionMode.setTitle("0 " + context.getResources().getString(R.string.checked));
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the marks and empties all six lists in place, keeping the same list objects. It then
     * sets pendingClear, so the closing notifyDataSetChanged drops actionMode; the action mode's
     * title is left as it was.
     */
    public final void clearSelection() {

        for (int i = 0; i < groups.size(); i++) {
            ((MailMessage) groups.get(i)).setRead(false);

            if (getChildrenCount(i) > 0) {
                for (int j = 1; j < getChildrenCount(i); j++) {
                    ((MailMessage) getChild(i, j)).setRead(false);
                }
            }
        }

        selectedKeys.clear();
        checkedRowIds.clear();
        attachmentRowIds.clear();
        encryptedRowIds.clear();
        selectedEnvelopes.clear();
        selectedMailKeys.clear();

        pendingClear = true;
        selectAll = false;
        notifyDataSetChanged();
    }

    /**
     * These getters return the live lists, not copies, so later selection changes show through
     * them until toggleSelectAll replaces the lists.
     */
    public final ArrayList getSelectedKeys() {

        return selectedKeys;
    }

    public final ArrayList getCheckedRowIds() {

        return checkedRowIds;
    }

    public final ArrayList getAttachmentRowIds() {

        return attachmentRowIds;

    }

    public final ArrayList getEncryptedRowIds() {

        return encryptedRowIds;
    }

    public final ArrayList getSelectedEnvelopes() {

        return selectedEnvelopes;
    }

    public final ArrayList getSelectedMailKeys() {

        return selectedMailKeys;
    }

    /**
     * saveScrollState needs this; without it that method falls into its catch and resets the saved
     * state.
     */
    public final void setListView(ExpandableListView list) {

        listView = list;
    }

    /**
     * Returns the stored ExpandableListView typed as a ListView.
     */
    public final ListView getListView() {
        return listView;
    }

    /**
     * Called with the checkbox after its click has toggled it, so isChecked() gives the new state.
     * Unchecking removes one message's entries from every selection list and finishes the action
     * mode once nothing is left checked. Checking adds the entries and opens the action mode if
     * needed. The row id comes from EmailDatabase by folder, account and message id.
     */
    void onCheckBoxClicked(View view, MailMessage envelope) {

        String messageId = envelope.getMessageId();
        int rowId = mailStore.getMessageRowId(currentFolder, envelope.getAccountId(), messageId);
        boolean flagged = envelope.isTooLarge();

        if (!((CheckBox) view).isChecked()) {
            selectAll = false;
            envelope.setRead(false);
            ((CheckBox) view).setChecked(false);
            selectedEnvelopes.remove(envelope);
            selectedKeys.remove(messageId);

            // Removal goes by index after an int comparison, because remove(rowId) with an int
            // argument would be read as an index rather than a value.
            for (int i = 0; i < checkedRowIds.size(); i++) {
                if (((Integer) checkedRowIds.get(i)).intValue() == rowId) {
                    checkedRowIds.remove(i);
                    break;
                }
            }

            if (!attachmentRowIds.isEmpty()) {
                for (int i = 0; i < attachmentRowIds.size(); i++) {
                    if (((Integer) attachmentRowIds.get(i)).intValue() == rowId) {
                        attachmentRowIds.remove(i);
                        break;
                    }
                }
            }

            if (!encryptedRowIds.isEmpty()) {
                for (int i = 0; i < encryptedRowIds.size(); i++) {
                    if (((Integer) encryptedRowIds.get(i)).intValue() == rowId) {
                        encryptedRowIds.remove(i);
                        break;
                    }
                }
            }

            // The key is rebuilt with the same rules used when checking, so that ArrayList.remove,
            // which matches through Recipient's equals, can find it.
            Recipient mailKey = new Recipient();
            mailKey.name = envelope.getAccountId();
            mailKey.type = messageId;

            if ((envelope.getFolderName().equals("Inbox")) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {

                if (envelope.getEncryptedFlag() == 0) {
                    mailKey.address = "Encrypted";
                } else if ((envelope.getDecryptedFlag() == 0) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {
                    mailKey.address = "Decrypted";
                } else {
                    if (flagged)
                        mailKey.address = "Inbox";
                    else
                        mailKey.address = "Attachment";

                    if (envelope.getAttachmentNames().contains(".secpro")) {
                        Recipient encryptedMailKey = new Recipient();
                        encryptedMailKey.name = envelope.getAccountId();
                        encryptedMailKey.type = envelope.getMessageId();
                        encryptedMailKey.address = "Encrypted";
                        selectedMailKeys.remove(encryptedMailKey);
                    }
                }
            } else if ((envelope.getAttachmentFlag() == 0) || (flagged)) {
                mailKey.address = envelope.getFolderName();
            }

            selectedMailKeys.remove(mailKey);

            // Example: checkedRowIds [12, 40] with row 40 unchecked leaves [12] and a title of "1"
            // plus the checked string. When the list empties, the action mode is finished and
            // cleared.
            actionMode.setTitle(String.valueOf(checkedRowIds.size()) + " " + context.getResources().getString(R.string.checked));
            hasSelection = !checkedRowIds.isEmpty();

            if (!hasSelection && actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            notifyDataSetChanged();
            return;
        }

        pendingClear = false;
        envelope.setRead(true);
        ((CheckBox) view).setChecked(true);

        // contains and add both box rowId to an Integer, so the duplicate check compares values.
        if (!checkedRowIds.contains(rowId))
            checkedRowIds.add(rowId);

        // Each checked row goes into exactly one of the two id lists: getEncryptedFlag() == 0 rows into
        // encryptedRowIds, all others into attachmentRowIds.
        if (envelope.getEncryptedFlag() == 0) {
            if (!encryptedRowIds.contains(rowId))
                encryptedRowIds.add(rowId);
        } else if (!attachmentRowIds.contains(rowId)) {
            attachmentRowIds.add(rowId);
        }

        if (!selectedEnvelopes.contains(envelope))
            selectedEnvelopes.add(envelope);

        // Inbox rows that match on getAttachmentFlag() or are too large get a keyed Recipient. Its address is
        // "Encrypted" for encrypted flag 0, "Decrypted" when getDecryptedFlag() is 0, and otherwise "Inbox"
        // or "Attachment". A ".secpro" attachment name adds a second "Encrypted" key.
        if ((envelope.getFolderName().equals("Inbox")) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {

            Recipient mailKey = new Recipient();
            mailKey.type = messageId;
            mailKey.name = envelope.getAccountId();

            if (envelope.getEncryptedFlag() == 0) {
                mailKey.address = "Encrypted";
            } else if ((envelope.getDecryptedFlag() == 0) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {
                mailKey.address = "Decrypted";
            } else {
                if (flagged)
                    mailKey.address = "Inbox";
                else
                    mailKey.address = "Attachment";

                if (envelope.getAttachmentNames().contains(".secpro")) {
                    Recipient encryptedMailKey = new Recipient();
                    encryptedMailKey.name = envelope.getAccountId();
                    encryptedMailKey.type = envelope.getMessageId();
                    encryptedMailKey.address = "Encrypted";
                    selectedMailKeys.add(encryptedMailKey);
                }
            }

            if (!selectedMailKeys.contains(mailKey))
                selectedMailKeys.add(mailKey);

        } else if ((envelope.getAttachmentFlag() == 0) || (flagged)) {

            // Outside Inbox, a matching row from any folder other than Sent or Outbox (compared
            // case-insensitively) adds its bare message id to selectedKeys. Sent and Outbox rows
            // get a Recipient keyed by folder instead.
            if ((!envelope.getFolderName().equalsIgnoreCase("Sent")) && (!envelope.getFolderName().equalsIgnoreCase("Outbox"))) {
                selectedKeys.add(messageId);
            } else {
                Recipient recipient = new Recipient();
                recipient.name = envelope.getAccountId();
                recipient.address = envelope.getFolderName();
                recipient.type = messageId;

                if (!selectedMailKeys.contains(recipient))
                    selectedMailKeys.add(recipient);
            }
        }

        // The first checked row opens the action mode with the shared callback.
        if (actionMode == null) {
            actionMode = activity.startActionMode(callback);
        }

        // The callback gets this message's read and star state only while it is the sole checked
        // row. Checking a second row, which makes the size 2, keeps the values from the first.
        if (checkedRowIds.size() < 2) {
            callback.setReadStatus(envelope.getReadFlag());
            callback.setImportantStatus(envelope.getStarFlag());
        }

        // pendingClear was reset above, so this redraw keeps actionMode, and the title can be set
        // right after it.
        notifyDataSetChanged();
        actionMode.setTitle(String.valueOf(checkedRowIds.size()) + " " + context.getResources().getString(R.string.checked));
    }

    /**
     * Does the same bookkeeping as the checking branch of onCheckBoxClicked, without touching
     * views, the action mode or the callback; toggleSelectAll calls it once for each row it
     * selects.
     */
    private void selectEnvelope(MailMessage envelope){

        int rowId = mailStore.getMessageRowId(currentFolder, envelope.getAccountId(), envelope.getMessageId());

        envelope.setRead(true);

        if (!checkedRowIds.contains(rowId))
            checkedRowIds.add(rowId);

        if (envelope.getEncryptedFlag() == 0) {
            if (!encryptedRowIds.contains(rowId))
                encryptedRowIds.add(rowId);
        } else {

            if (!attachmentRowIds.contains(rowId))
                attachmentRowIds.add(rowId);
        }

        if (!selectedEnvelopes.contains(envelope))
            selectedEnvelopes.add(envelope);

        boolean flagged = envelope.isTooLarge();

        if ((envelope.getFolderName().equals("Inbox")) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {

            Recipient mailKey = new Recipient();
            mailKey.name = envelope.getAccountId();
            mailKey.type = envelope.getMessageId();

            if (envelope.getEncryptedFlag() == 0) {
                mailKey.address = "Encrypted";
            } else if ((envelope.getDecryptedFlag() == 0) && ((envelope.getAttachmentFlag() == 0) || (flagged))) {
                mailKey.address = "Decrypted";
            } else {
                if (flagged)
                    mailKey.address = "Inbox";
                else
                    mailKey.address = "Attachment";

                if (envelope.getAttachmentNames().contains(".secpro")) {

                    Recipient encryptedMailKeys = new Recipient();
                    encryptedMailKeys.name = envelope.getAccountId();
                    encryptedMailKeys.type = envelope.getMessageId();
                    encryptedMailKeys.address = "Encrypted";

                    if (!selectedMailKeys.contains(encryptedMailKeys))
                        selectedMailKeys.add(encryptedMailKeys);
                }
            }

            if (!selectedMailKeys.contains(mailKey))
                selectedMailKeys.add(mailKey);

        } else if ((envelope.getAttachmentFlag() == 0) || (flagged)) {

            // The Sent/Outbox test is written the other way round from onCheckBoxClicked but gives
            // the same split.
            if ((envelope.getFolderName().equalsIgnoreCase("Sent")) || (envelope.getFolderName().equalsIgnoreCase("Outbox"))) {
                Recipient recipient = new Recipient();
                recipient.name = envelope.getAccountId();
                recipient.address = envelope.getFolderName();
                recipient.type = envelope.getMessageId();

                if (!selectedMailKeys.contains(recipient))
                    selectedMailKeys.add(recipient);
            } else {
                selectedKeys.add(envelope.getMessageId());
            }
        }

    }

    /**
     * Builds the extras for the opened screen: the message fields, the current folder, the account
     * filter, a sort type of 1 and the row ids from collectRowIds. Drafts (compared
     * case-insensitively) open ComposeMail with "Drafts" set to 0; every other folder opens
     * MessageActivity. A failure to start the activity is printed and otherwise ignored.
     */
    void openEnvelope(MailMessage envelope) {

        Intent intent = new Intent();
        // Falls back to getSenderOrRecipients() when getSenderAddress() is null or its text is empty.
        intent.putExtra("Sender", envelope.getSenderAddress() != null && !envelope.getSenderAddress().toString().equals("") ? envelope.getSenderAddress().toString() : envelope.getSenderOrRecipients());
        intent.putExtra("Subject", envelope.getMessageSubject());
        intent.putExtra("UserName", envelope.getAccountId());
        intent.putExtra("FolderName", envelope.getFolderName());
        intent.putExtra("EnvelopeDate", envelope.getMessageId());
        intent.putExtra("Attachments", envelope.getAttachmentNames());
        intent.putExtra("CurrentFolder", currentFolder);
        intent.putExtra("FilteredAccount", filteredAccount);
        intent.putExtra("SortType", 1);
        intent.putExtra("RowidList", collectRowIds());

        if (envelope.getFolderName().equalsIgnoreCase("Drafts")) {
            intent.setClass(context, ComposeMail.class);
            intent.putExtra("Drafts", 0);
        } else {
            intent.setClass(context, MessageActivity.class);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final ArrayList getAccounts(){
      return mailStore.getFolderNames();
    }

    /**
     * Nothing in this class sets selectionDisabled back to false.
     */
    public final void disableSelection() {
        selectionDisabled = true;

    }

    /**
     * Opens the action mode only if none is showing, titled with the current checked count; a mode
     * that is already open keeps its title.
     */
    public final void startSelectionMode(){

        if (actionMode == null) {
            actionMode = activity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(checkedRowIds.size()) + " " + context.getResources().getString(R.string.checked));
        }


    }

    /**
     * Looks up each message in allEnvelopes by the same thread key as getChild. A thread of more
     * than one message adds the row id of every member. Otherwise, or when no thread is stored
     * under the key (the NullPointerException is caught), the message's own row id is added.
     * Example: message A with a thread of 3 and message B with none give 3 + 1 = 4 ids.
     */
    final ArrayList collectRowIds() {

      ArrayList rowIds = new ArrayList();

        for (int x = 0; x < allEnvelopes.size(); x++) {

            MailMessage envelope = (MailMessage)allEnvelopes.get(x);

            String subjectParent = envelope.getAccountId();
            String parent = envelope.getMessageSubject();

            if ((parent.startsWith("Re: ")) || (parent.startsWith("RE: ")) || (parent.startsWith("Fwd: ")) || (parent.startsWith("FWD: "))) {
                int start = parent.indexOf(": ") + 2;
                parent = parent.substring(start, parent.length());
            }

            try {
                if (((ArrayList) childrenByKey.get(subjectParent + parent)).size() > 1) {

                    for (MailMessage childRow : (ArrayList<MailMessage>) childrenByKey.get(subjectParent + parent)) {

                        rowIds.add(mailStore.getMessageRowId(currentFolder, childRow.getAccountId(), childRow.getMessageId()));
                    }
                } else {

                    rowIds.add(mailStore.getMessageRowId(currentFolder, envelope.getAccountId(),envelope.getMessageId()));
                }
            }catch (Exception ignored){
                if (envelope != null)
                 rowIds.add(mailStore.getMessageRowId(currentFolder, envelope.getAccountId(), envelope.getMessageId()));

            }
        }

        return rowIds;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it are seen by
     * collectRowIds.
     */
    public final void setEnvelopes(ArrayList envelopes){
        allEnvelopes = envelopes;
    }

    /**
     * Writes into static fields of InboxList: the first visible flat position, the pixel top of
     * the first visible child view (0 if there is none), and one expanded flag for each group. Any
     * exception, such as listView not being set yet, resets them to 0, 0 and null.
     */
    public final void saveScrollState() {

        try {
            InboxList.scrollPosition = listView.getFirstVisiblePosition();

            View v = listView.getChildAt(0);
            InboxList.scrollOffset = ((v == null) ? 0 : v.getTop());

            int groupCount = getGroupCount();
            InboxList.groupExpandedState = new boolean[groupCount];


            for (int i = 0; i < groupCount; i++) {
                InboxList.groupExpandedState[i] = listView.isGroupExpanded(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
            InboxList.scrollOffset = 0;
            InboxList.scrollPosition = 0;
            InboxList.groupExpandedState = null;
        }
    }

}
