/*
 * Lists documents in an adapter-backed list, keeping only those whose type id the stored
 * permission set lets the user see, and shows per-row edit, add and delete buttons according to
 * further permission checks. Documents enter through the constructor or addItems, and both pass
 * them through filterDocuments, which keeps what canSee accepts. getView inflates or reuses a row
 * and setData fills it, highlights the current searchText and wires every button to the
 * DocumentItemsListListener. removeAll empties the list and raises dataVersion, and addItems only
 * accepts a batch tagged with the current version, so results from a load started before the reset
 * are dropped.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DocumentsItemsListAdapter extends BaseAdapter {

    /**
     * Permission names read once in the constructor; every can* check is a plain membership test
     * on this set, and it is never re-read afterwards.
     */
    private final Set<String> permissions;

    private DocumentItemsListListener listener;

    /**
     * Holds only documents that passed canSee; addItems appends to it and removeAll swaps in a new
     * empty list.
     */
    private LinkedList<Document> mDocuments;
    private final Context mContext;
    /**
     * Set to GONE each time addItems accepts a batch and not touched anywhere else.
     */
    private View footerView;
    /**
     * Starts at 0 and grows by one per removeAll; addItems compares the caller's version against
     * it to tell current batches from stale ones.
     */
    private int dataVersion;
    /**
     * Stored by addItems and read by colorText; while it is null, which it is until the first
     * accepted batch, nothing is highlighted.
     */
    private String searchText;
    private int documentTypeId;
    private int documentDateId;
    /**
     * When addItems receives true here and the list then holds exactly one document, that document
     * is opened at once.
     */
    private boolean enter;

    /**
     * Caches a row's child views so a recycled row skips the view lookups; it travels with the row
     * as the view's tag.
     */
    private class DocumentHolder {
        protected TextView textViewDocName;
        protected TextView textViewDocDate;
        protected TextView textViewDocContractor;
        protected TextView textViewDocComments;
        protected TextView textViewDocumentQunatity;
        protected TextView textViewDocValue;
        protected ImageView editDocument;
        protected ImageView addToDocument;
        protected ImageView deleteDocument;
        protected LinearLayout llItem;
    }

    /**
     * The stored list is a new filtered LinkedList built by filterDocuments, so later changes to
     * documentList do not reach the adapter.
     */
    public DocumentsItemsListAdapter(Context context, List<Document> documentList, View footerView, DocumentItemsListListener listener) {
        this.mDocuments = filterDocuments(documentList);
        this.mContext = context;
        this.footerView = footerView;
        this.listener = listener;
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(mContext);
        permissions = defaultDataMemory.getPerrmissions();
    }

    @Override
    public int getCount() {
        return mDocuments.size();
    }

    @Override
    public Object getItem(int i) {
        return mDocuments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list is replaced or filtered
        // differently.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Document item = mDocuments.get(i);
        // A new holder is made on every call and simply discarded when the recycled view supplies
        // its own.
        DocumentHolder holder = new DocumentHolder();

        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root layout parameters in the XML are not applied
            // against the list.
            view = mInflater.inflate(R.layout.list_item_document_element, null);
            findViews(view, holder);
        } else {
            holder = (DocumentHolder) view.getTag();
        }
        setData(item, holder);
        // Needed for newly inflated rows so the next recycle finds the holder; for reused rows it
        // stores the same holder again.
        view.setTag(holder);
        return view;
    }

    /**
     * Callers read this after removeAll and tag the batches they later pass to addItems with it.
     */
    public int getDataVersion() {
        return dataVersion;
    }

    private void findViews(View view, final DocumentHolder holder) {
        holder.textViewDocName = view
                .findViewById(R.id.documentName);
        holder.textViewDocDate  = view
                .findViewById(R.id.documentDate);
        holder.textViewDocContractor = view
                .findViewById(R.id.contractorName);
        holder.textViewDocComments = view
                .findViewById(R.id.documentComments);
        holder.textViewDocumentQunatity = view
                .findViewById(R.id.documentQunatity);
        holder.editDocument = view
                .findViewById(R.id.editDocument);
        holder.addToDocument = view
                .findViewById(R.id.addToDocument);
        holder.deleteDocument = view
                .findViewById(R.id.deleteDocument);
        holder.textViewDocValue = view
                .findViewById(R.id.documentValue);
        holder.llItem = view
                .findViewById(R.id.llItem);

    }

    /**
     * Decides whether a document is listed at all. For most type ids either the "Dodaj" or the
     * "Edytuj" permission of that type is enough; 7 and 27 are always visible, 5 needs "Utwórz
     * nowy remanent", and any id without a case is hidden. Example: type 2 with only "Edytuj WZ"
     * in the set is shown, while type 3 is never shown.
     */
    private boolean canSee(Document document) {
        // Every document must have a document type here, otherwise getId is called on null.
        switch (document.getDocumentType().getId()) {
            case 1:
                if (permissions.contains("Dodaj PZ") || permissions.contains("Edytuj PZ")) {
                    return true;
                }
                return false;
            case 2:
                if (permissions.contains("Dodaj WZ") || permissions.contains("Edytuj WZ")) {
                    return true;
                }
                return false;
            case 5:
                if (permissions.contains("Utwórz nowy remanent")) {
                    return true;
                }
                return false;
            case 7:
            case 27:
                return true;
            case 10:
                if (permissions.contains("Dodaj RW") || permissions.contains("Edytuj RW")) {
                    return true;
                }
                return false;
            case 11:
                if (permissions.contains("Dodaj PW") || permissions.contains("Edytuj PW")) {
                    return true;
                }
                return false;
            // each of the following cases checks its own permission
            case 9:
                if (permissions.contains("Dodaj MM") || permissions.contains("Edytuj MM")) {
                    return true;
                }
                return false;
            case 14:
                if (permissions.contains("Dodaj ZD") || permissions.contains("Edytuj ZD")) {
                    return true;
                }
                return false;
            case 15:
                if (permissions.contains("Dodaj ZO") || permissions.contains("Edytuj ZO")) {
                    return true;
                }
                return false;
            case 16:
                if (permissions.contains("Dodaj OF") || permissions.contains("Edytuj OF")) {
                    return true;
                }
                return false;
            case 18:
                if (permissions.contains("Dodaj FK") || permissions.contains("Edytuj FK")) {
                    return true;
                }
                return false;
            case 17:
                if (permissions.contains("Dodaj FV") || permissions.contains("Edytuj FV")) {
                    return true;
                }
                return false;
            case 20:
                if (permissions.contains("Dodaj PRO") || permissions.contains("Edytuj PRO")) {
                    return true;
                }
                return false;
            case 25:
                if (permissions.contains("Dodaj WY") || permissions.contains("Edytuj WY")) {
                    return true;
                }
                return false;
            case 26:
                if (permissions.contains("Dodaj ZW") || permissions.contains("Edytuj ZW")) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Controls the edit button. Unlike canSee only the "Edytuj" permission counts, so a user
     * holding just "Dodaj PZ" sees type 1 documents but without an edit button. Types 7 and 27
     * always pass and type 5 reuses "Utwórz nowy remanent".
     */
    private boolean canEdit(Document document) {
        switch (document.getDocumentType().getId()) {
            case 1:
                if (permissions.contains("Edytuj PZ")) {
                    return true;
                }
                return false;
            case 2:
                if (permissions.contains("Edytuj WZ")) {
                    return true;
                }
                return false;
            case 5:
                if (permissions.contains("Utwórz nowy remanent")) {
                    return true;
                }
                return false;
            case 7:
            case 27:
                return true;
            case 10:
                if (permissions.contains("Edytuj RW")) {
                    return true;
                }
                return false;
            case 11:
                if (permissions.contains("Edytuj PW")) {
                    return true;
                }
                return false;
            // each of the following cases checks its own permission
            case 9:
                if (permissions.contains("Edytuj MM")) {
                    return true;
                }
                return false;
            case 14:
                if (permissions.contains("Edytuj ZD")) {
                    return true;
                }
                return false;
            case 15:
                if (permissions.contains("Edytuj ZO")) {
                    return true;
                }
                return false;
            case 16:
                if (permissions.contains("Edytuj OF")) {
                    return true;
                }
                return false;
            case 18:
                if (permissions.contains("Edytuj FK")) {
                    return true;
                }
                return false;
            case 17:
                if (permissions.contains("Edytuj FV")) {
                    return true;
                }
                return false;
            case 20:
                if (permissions.contains("Edytuj PRO")) {
                    return true;
                }
                return false;
            case 25:
                if (permissions.contains("Edytuj WY")) {
                    return true;
                }
                return false;
            case 26:
                if (permissions.contains("Edytuj ZW")) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Controls the add-to-document button through the "Dodaj element" permission of each type.
     * Types 5, 7, 25, 26 and 27 always allow adding, whatever the set holds.
     */
    private boolean canAdd(Document document) {
        switch (document.getDocumentType().getId()) {
            case 1:
                if (permissions.contains("Dodaj element PZ")) {
                    return true;
                }
                return false;
            case 2:
                if (permissions.contains("Dodaj element WZ")) {
                    return true;
                }
                return false;
            case 10:
                if (permissions.contains("Dodaj element RW")) {
                    return true;
                }
                return false;
            case 11:
                if (permissions.contains("Dodaj element PW")) {
                    return true;
                }
                return false;
            // each of the following cases checks its own permission
            case 9:
                if (permissions.contains("Dodaj element MM")) {
                    return true;
                }
                return false;
            case 14:
                if (permissions.contains("Dodaj element ZD")) {
                    return true;
                }
                return false;
            case 15:
                if (permissions.contains("Dodaj element ZO")) {
                    return true;
                }
                return false;
            case 16:
                if (permissions.contains("Dodaj element OF")) {
                    return true;
                }
                return false;
            case 18:
                if (permissions.contains("Dodaj element FK")) {
                    return true;
                }
                return false;
            case 17:
                if (permissions.contains("Dodaj element FV")) {
                    return true;
                }
                return false;
            case 20:
                if (permissions.contains("Dodaj element PRO")) {
                    return true;
                }
                return false;
            case 5:
            case 7:
            case 25:
            case 26:
            case 27:
                return true;
        }
        // Reached for any id with no case, since this switch has no default branch.
        return false;
    }

    /**
     * Controls the delete button through the "Usuń" permission of each type; 7 and 27 always pass,
     * 5 again needs "Utwórz nowy remanent", and unknown ids return false.
     */
    private boolean canDelete(Document document) {
        switch (document.getDocumentType().getId()) {
            case 1:
                if (permissions.contains("Usuń PZ")) {
                    return true;
                }
                return false;
            case 2:
                if (permissions.contains("Usuń WZ")) {
                    return true;
                }
                return false;
            case 5:
                if (permissions.contains("Utwórz nowy remanent")) {
                    return true;
                }
                return false;
            case 7:
            case 27:
                return true;
            case 10:
                if (permissions.contains("Usuń RW")) {
                    return true;
                }
                return false;
            case 11:
                if (permissions.contains("Usuń PW")) {
                    return true;
                }
                return false;
            // each of the following cases checks its own permission
            case 9:
                if (permissions.contains("Usuń MM")) {
                    return true;
                }
                return false;
            case 14:
                if (permissions.contains("Usuń ZD")) {
                    return true;
                }
                return false;
            case 15:
                if (permissions.contains("Usuń ZO")) {
                    return true;
                }
                return false;
            case 16:
                if (permissions.contains("Usuń OF")) {
                    return true;
                }
                return false;
            case 18:
                if (permissions.contains("Usuń FK")) {
                    return true;
                }
                return false;
            case 17:
                if (permissions.contains("Usuń FV")) {
                    return true;
                }
                return false;
            case 20:
                if (permissions.contains("Usuń PRO")) {
                    return true;
                }
                return false;
            case 25:
                if (permissions.contains("Usuń WY")) {
                    return true;
                }
                return false;
            case 26:
                if (permissions.contains("Usuń ZW")) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Fills one row and rebinds all four click listeners, each capturing this item, so a recycled
     * row always acts on the document it now shows. Button visibility is decided last from
     * canEdit, canAdd and canDelete.
     */
    private void setData(final Document item, DocumentHolder holder) {

        // Contractor, name and comments go through colorText, which highlights the current search
        // text and turns a null or empty value into a single space.
        SpannableString textViewDocContractor = colorText(item.getContractorName());
        SpannableString textViewDocName = colorText(item.getDocName());
        SpannableString textViewComments = colorText(item.getComments());

        holder.textViewDocContractor.setText(textViewDocContractor);
        holder.textViewDocName.setText(textViewDocName);
        // A failing date format is only logged, and the date text then keeps whatever the row
        // showed before instead of breaking the whole bind.
        try {
            if (item.getDate() == null) {
                holder.textViewDocDate.setText("");
            } else {
                holder.textViewDocDate.setText(Constants_Data.date_time_Formatter_display_yyy_MM_dd.format(item.getDate()));
            }
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, "textViewDocDate " + e.toString());
        }

        // Always exactly two decimals in the default locale, with half-up rounding, e.g. a
        // quantity of 3.456 shows as 3.46.
        holder.textViewDocumentQunatity.setText(
                String.format("%.2f", item.getQuantity()));
        Double value = item.getDocumentValue();
        // The pattern gives at least two and at most four decimals with the format's default
        // half-even rounding, e.g. 12.5 shows as 12.50 and 1.234567 as 1.2346.
        DecimalFormat df = new DecimalFormat("0.00##");
        String bigStr = df.format(value);
        holder.textViewDocValue.setText(bigStr);

        holder.textViewDocComments.setText(textViewComments);

        holder.editDocument.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onEditButtonClicked(item);
                    }
                }
        );

        // A tap anywhere on the row does the same as the edit button, even when canEdit has hidden
        // that button.
        holder.llItem.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onEditButtonClicked(item);
                    }
                }
        );

        holder.addToDocument.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The shared flag is set before any listener is called, for every document
                        // type.
                        SelectedWarehouseData.getInstance().setFinishAfterDocument(true);

                        int type = item.getDocumentType().getId();

                        // Routing by type id: 25 and 26 go to onAddButtonRentalClicked; 14, 15 and
                        // 16 to onAddButtonOfferOrderClicked; 17, 18 and 20 to
                        // onAddButtonInvoiceClicked; every other id, e.g. 1 or 9, goes to
                        // addWareToDocument.
                        if (type == 25 || type == 26) {
                            listener.onAddButtonRentalClicked(item);
                        } else {
                            if (type == 14 || type == 16 || type == 15) {
                                listener.onAddButtonOfferOrderClicked(item);
                            } else {
                                if (type == 17 || type == 18 || type == 20) {
                                    listener.onAddButtonInvoiceClicked(item);
                                } else {
                                    listener.addWareToDocument(item);
                                }
                            }
                        }
                    }
                }
        );

        holder.deleteDocument.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The delete request reaches the listener only after the user confirms;
                        // the negative button just closes the dialog.
                        new AlertDialog.Builder(mContext)
                                .setMessage(R.string.document_deletion_confirmation)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        listener.onDeleteClicked(item);
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, (dialog, i) -> dialog.dismiss())
                                .show();
                    }
                }

        );

        boolean canEdit = canEdit(item);
        boolean canAdd = canAdd(item);
        boolean canDelete = canDelete(item);

        Log.e(LomagApplication.APP_TAG, "textViewDocName " + textViewDocName);
        Log.e(LomagApplication.APP_TAG, "getDocumentType getId " + item.getDocumentType().getId());
        Log.e(LomagApplication.APP_TAG, "canEdit_flag " + canEdit);

        // INVISIBLE rather than GONE keeps each hidden button's space, so the remaining buttons
        // stay in the same place from row to row.
        if (canEdit) {
            holder.editDocument.setVisibility(View.VISIBLE);
        } else {
            holder.editDocument.setVisibility(View.INVISIBLE);
        }

        if (canAdd) {
            holder.addToDocument.setVisibility(View.VISIBLE);
        } else {
            holder.addToDocument.setVisibility(View.INVISIBLE);
        }

        if (canDelete) {
            holder.deleteDocument.setVisibility(View.VISIBLE);
        } else {
            holder.deleteDocument.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends a filtered batch only when dataVersion matches the adapter's; a mismatched batch is
     * dropped whole, together with its search text and flags. Example: after two removeAll calls
     * the version is 2, so a batch tagged 1 changes nothing.
     */
    public void addItems(List<Document> documentList, int dataVersion, String searchText, int documentTypeId, int documentDateId, boolean enter) {
        if (this.dataVersion == dataVersion) {
            mDocuments.addAll(filterDocuments(documentList));
            notifyDataSetChanged();
            footerView.setVisibility(View.GONE);
            this.searchText = searchText;

            this.documentTypeId = documentTypeId;
            this.documentDateId = documentDateId;

            this.enter = enter;

            // The check counts the whole list, not only this batch, so the auto-open fires only
            // when exactly one visible document exists in total.
            if (enter && mDocuments.size() == 1) {
                listener.onEditButtonClicked(mDocuments.get(0));
            }
        }
    }

    /**
     * Does not notify the list, so the shown rows change only at the next notifyDataSetChanged,
     * such as the one in addItems; raising the version makes batches still in flight be ignored.
     */
    public void removeAll() {
        mDocuments = new LinkedList<>();
        dataVersion++;
    }

    /**
     * Builds a new list of the documents canSee accepts, keeping their order; an empty input
     * yields an empty list.
     */
    private LinkedList<Document> filterDocuments(List<Document> documents) {
        LinkedList<Document> filteredDocuments = new LinkedList<>();
        for(Document document: documents){
            if(canSee(document)){
                filteredDocuments.add(document);
            }
        }
        return filteredDocuments;
    }

    /**
     * Receiver for all row actions; each tap in setData calls exactly one of these with the
     * document bound to that row.
     */
    public interface DocumentItemsListListener {
        void onEditButtonClicked(Document document);

        void onDeleteClicked(Document document);

        void addWareToDocument(Document document);

        void onAddButtonOfferOrderClicked(Document document);

        void onAddButtonRentalClicked(Document document);

        void onAddButtonInvoiceClicked(Document document);
    }

    /**
     * Returns the text as a span in which the first case-insensitive occurrence of searchText gets
     * a green background; later occurrences stay plain. Example: inText "Order FV1" and searchText
     * "fv" lower-case to "order fv1", so start is 6 and end is 8.
     */
    private SpannableString colorText(String inText) {
        SpannableString coloredString = new SpannableString(" ");

        // matches("") is true only for the empty string, so both null and "" keep the single-space
        // placeholder.
        if (inText != null && !inText.matches("")) {
            coloredString = new SpannableString(inText);
        }

        // An empty inText still gets this far, but indexOf of a non-empty search in "" is -1, so
        // the placeholder is never spanned.
        if (inText != null && searchText != null) {
            int size = searchText.length();
            if (size > 0) {
                int start = inText.toLowerCase().indexOf(searchText.toLowerCase());
                if (start != -1) {
                    int end = start + size;
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(mContext.getResources().getColor(R.color.green));
                    coloredString.setSpan(backgroundColorSpan, start, end, 0);
                }
            }
        }
        return coloredString;
    }
}
