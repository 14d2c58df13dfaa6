/*
 * Shows the stock items of a warehouse document in a list, one row per item built through a cached
 * view holder. Items come in batches through addItems, which accepts a batch only if its version
 * still matches; removeAll empties the list and bumps the version, so batches started before the
 * reset are ignored. Row buttons find their item from the position stored in the view's tag and
 * pass it to the listener; edit and row taps also add the item id to a list shared through
 * SelectedWarehouseData, and rows whose id is in it are shaded grey. The delete icon depends on
 * the user's permissions for the document type, and text matching the last search is highlighted.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WarehouseItemsForDocumentAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Starts as the caller's own list, not a copy, so the caller's changes show until removeAll
     * swaps in a new list.
     */
    private LinkedList<StockItem> mStockArray;
    private WarehouseItemsForDocumentListListener listener;
    /**
     * Counts resets; a caller reads it with getDataVersion before loading and hands it back to
     * addItems.
     */
    private int dataVersion;
    private View footerView;
    private int documentTypeId;
    /**
     * User permission names read once at construction; later permission changes are not seen by
     * this adapter.
     */
    Set<String> permissions;
    /**
     * Ids of items the user has tapped; the same list is shared through SelectedWarehouseData, so
     * highlights persist across adapter instances.
     */
    private List<Integer> mBackground;
    /**
     * Text to highlight in names and barcodes; only the searching overload of addItems sets it.
     */
    private String searchText;

    public WarehouseItemsForDocumentAdapter(Context context, List<StockItem> stockArray, View footerView, WarehouseItemsForDocumentListListener listener, int documentTypeId) {
        // The cast throws ClassCastException unless the caller passes a LinkedList.
        this.mStockArray = (LinkedList<StockItem>) stockArray;
        this.mContext = context;
        this.dataVersion = 0;
        this.footerView = footerView;
        this.listener = listener;
        this.documentTypeId = documentTypeId;
        this.permissions = new DefaultDataMemory(mContext).getPerrmissions();
        mBackground = SelectedWarehouseData.getInstance().getBackgroundDocument();
    }

    /**
     * Appends a batch, re-sorts the whole list by name ignoring case, hides the loading footer and
     * records the search text. A stale batch, whose version differs after a removeAll, is dropped
     * without touching list, footer or search text.
     */
    public void addItems(List<StockItem> stockArray, int dataVersion, String searchText) {
        if (this.dataVersion == dataVersion) {
            this.mStockArray.addAll(stockArray);
            Collections.sort(mStockArray, new Comparator<StockItem>() {
                @Override
                public int compare(StockItem article_1, StockItem article_2) {
                    // Comparing upper-cased names makes "apple" and "Apple" sort together, ahead
                    // of "Banana".
                    return article_1.getName().toUpperCase().compareTo(article_2.getName().toUpperCase());
                }
            });
            notifyDataSetChanged();
            this.footerView.setVisibility(View.GONE);

            this.searchText = searchText;
        }
    }

    /**
     * Same version check as the searching overload, but appends without sorting and leaves the
     * previous search text, and so its highlighting, in place.
     */
    public void addItems(List<StockItem> stockArray, int dataVersion)
    {
        if (this.dataVersion == dataVersion) {
            this.mStockArray.addAll(stockArray);
            notifyDataSetChanged();
            this.footerView.setVisibility(View.GONE);
        }
    }

    public void setItem(int position, StockItem stockItem)
    {
        // Throws IndexOutOfBoundsException if the position is outside the current list.
        this.mStockArray.set(position, stockItem);
        notifyDataSetChanged();

    }

    /**
     * This bumps the version and notifies the list, so the shown rows are dropped at once.
     */
    public void removeAll() {
        // A new list rather than clear(), so the caller's original list is left untouched.
        mStockArray = new LinkedList<StockItem>();
        this.dataVersion++;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStockArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mStockArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are added, sorted or removed.
        return position;
    }

    /**
     * Binds one row, inflating it and wiring its click handlers only when no recycled view is
     * offered. Handlers read the position from the clicked view's tag, which is rewritten on every
     * bind, so a recycled row always acts on the item it currently shows.
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        final StockItem stockItem = mStockArray.get(position);
        StockHolder holder = new StockHolder();


        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.list_item_stock_element_for_document, null);
            findViews(view, holder);
            // Price visibility is decided only when a row is inflated, so a changed setting
            // affects newly inflated rows only.
            if (!SettingsFragment.isPriceIncluded(mContext)) {
                holder.textViewPrice.setVisibility(View.GONE);
                holder.textViewPricaeLabel.setVisibility(View.GONE);
            }
            else {
                holder.textViewPrice.setVisibility(View.VISIBLE);
                holder.textViewPricaeLabel.setVisibility(View.VISIBLE);
            }

            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    // The listener gets the item itself, not its position.
                    listener.onDeleteButtonClicked(mStockArray.get(pos));
                }
            });

            holder.imageViewItemEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    StockItem item = mStockArray.get(pos);
                    // The id can be added more than once; only membership matters for the grey
                    // shading.
                    mBackground.add(item.getId());
                    SelectedWarehouseData.getInstance().setBackgroundDocument(mBackground);
                    listener.onEditButtonClicked(item);
                }
            });

            // Tapping anywhere on the row behaves like the edit icon.
            holder.llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    StockItem item = mStockArray.get(pos);
                    mBackground.add(item.getId());
                    SelectedWarehouseData.getInstance().setBackgroundDocument(mBackground);
                    listener.onEditButtonClicked(item);
                }
            });

            holder.imageViewPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    final File file = mStockArray.get(pos).getImage();
                    if (file != null) {
                        DialogUtils.showImageDialog(mContext, file.getAbsolutePath());
                    }
                }
            });

        } else {
            holder = (StockHolder) view.getTag();
        }

        setData(stockItem, holder);
        holder.imageViewDelete.setTag(position);
        holder.imageViewItemEdit.setTag(position);
        holder.llItem.setTag(position);
        // Both colours must be set because a recycled row may still carry the other item's
        // shading.
        if(mBackground.contains(stockItem.getId())) {
            holder.llItem.setBackgroundColor(Color.parseColor("#bab8b8"));
        }
        else {
            holder.llItem.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        holder.imageViewPhoto.setTag(position);

        setPermissions(holder);
        // Stores the holder so the next recycle of this view can skip findViewById.
        view.setTag(holder);
        return view;
    }
    /**
     * Shows the delete icon only when sprawdzUprawnienieUsuwanie allows it for this adapter's
     * document type; it is reapplied on every bind.
     */
    private void setPermissions(StockHolder holder) {
        if (!sprawdzUprawnienieUsuwanie(documentTypeId)) {
            holder.imageViewDelete.setVisibility(View.GONE);
        } else {
            holder.imageViewDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only if the document type is one of the listed ids and the permission string
     * for that type is present. For example type 2 with its delete permission gives true; type 2
     * without it, or any unlisted type such as 3, gives false.
     */
    private boolean sprawdzUprawnienieUsuwanie(int documentTypeId) {
        if (documentTypeId == 1) //dokument PZ
        {
            if (!permissions.contains("Usuń element PZ")) {
                return false;
            }
        } else if (documentTypeId == 2) //dokument WZ
        {
            if (!permissions.contains("Usuń element WZ")) {
                return false;
            }
        } else if (documentTypeId == 9) //dokument MM
        {
            if (!permissions.contains("Usuń element MM")) {
                return false;
            }
        } else if (documentTypeId == 10) //dokument RW
        {
            if (!permissions.contains("Usuń element RW")) {
                return false;
            }
        } else if (documentTypeId == 11) //dokument PW
        {
            if (!permissions.contains("Usuń element PW")) {
                return false;
            }
        } else if (documentTypeId == 15) //dokument ZO
        {
            if (!permissions.contains("Usuń element ZO")) {
                return false;
            }
        } else if (documentTypeId == 16) //dokument Oferta
        {
            if (!permissions.contains("Usuń element OF")) {
                return false;
            }
        } else if (documentTypeId == 17) //dokument FV
        {
            if (!permissions.contains("Usuń element FV")) {
                return false;
            }
        } else if (documentTypeId == 18) //dokument FK
        {
            if (!permissions.contains("Usuń element FK")) {
                return false;
            }
        } else if (documentTypeId == 20) //dokument PRO
        {
            if (!permissions.contains("Usuń element PRO")) {
                return false;
            }
        } else if (documentTypeId == 14) //dokument ZD
        {
            if (!permissions.contains("Usuń element ZD")) {
                return false;
            }
        } else if (documentTypeId == 27) //dokument ZL
        {
            if (!permissions.contains("Usuń element ZL")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * Same type-to-permission rule as the delete check, using each type's edit permission string;
     * an unlisted type gives false.
     */
    private boolean sprawdzUprawnienieEdycja(int documentTypeId) {
        if (documentTypeId == 1) //dokument PZ
        {
            if (!permissions.contains("Edytuj element PZ")) {
                return false;
            }
        } else if (documentTypeId == 2) //dokument WZ
        {
            if (!permissions.contains("Edytuj element WZ")) {
                return false;
            }
        } else if (documentTypeId == 9) //dokument MM
        {
            if (!permissions.contains("Edytuj element MM")) {
                return false;
            }
        } else if (documentTypeId == 10) //dokument RW
        {
            if (!permissions.contains("Edytuj element RW")) {
                return false;
            }
        } else if (documentTypeId == 11) //dokument PW
        {
            if (!permissions.contains("Edytuj element PW")) {
                return false;
            }
        } else if (documentTypeId == 15) //dokument ZO
        {
            if (!permissions.contains("Edytuj element ZO")) {
                return false;
            }
        } else if (documentTypeId == 16) //dokument Oferta
        {
            if (!permissions.contains("Edytuj element OF")) {
                return false;
            }
        } else if (documentTypeId == 17) //dokument FV
        {
            if (!permissions.contains("Edytuj element FV")) {
                return false;
            }
        } else if (documentTypeId == 18) //dokument FK
        {
            if (!permissions.contains("Edytuj element FK")) {
                return false;
            }
        } else if (documentTypeId == 20) //dokument PRO
        {
            if (!permissions.contains("Edytuj element PRO")) {
                return false;
            }
        } else if (documentTypeId == 14) //dokument ZD
        {
            if (!permissions.contains("Edytuj element ZD")) {
                return false;
            }
        } else if (documentTypeId == 27) //dokument ZL
        {
            if (!permissions.contains("Edytuj element ZL")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Caches the row's child views in the holder; the ids must exist in
     * list_item_stock_element_for_document.
     */
    private void findViews(View v, StockHolder holder) {
        holder.textViewName = (TextView) v.findViewById(R.id.textViewItemName);
        holder.imageViewDelete = (ImageView) v.findViewById(R.id.imageViewItemDelete);
        holder.imageViewItemEdit = (ImageView) v.findViewById(R.id.imageViewItemEdit);
        holder.textViewBarcode = (TextView) v.findViewById(R.id.textViewItemBarcode);
        holder.textViewCount = (TextView) v.findViewById(R.id.textViewItemCount);
        holder.textViewPrice = (TextView) v.findViewById(R.id.textViewItemPrice);
        holder.textViewPricaeLabel = (TextView) v.findViewById(R.id.textViewItemPriceLabel);
        holder.textViewRemarks = (TextView) v.findViewById(R.id.textViewRemarks);
        holder.ll_ItemRemarks = (LinearLayout) v.findViewById(R.id.ll_ItemRemarks);
        holder.llItem = (LinearLayout) v.findViewById(R.id.llItem);
        holder.imageViewPhoto = (ImageView) v.findViewById(R.id.imageViewPhoto);
    }

    /**
     * Fills one row from an item; every visibility is set in both directions because rows are
     * recycled.
     */
    private void setData(StockItem stockItem, StockHolder holder) {
        Log.e(LomagApplication.APP_TAG, "setData item getIdWareForDocument " + stockItem.getIdWareForDocument());
        if (!TextUtils.isEmpty(stockItem.getRemarks())) {
            holder.ll_ItemRemarks.setVisibility(View.VISIBLE);
            holder.textViewRemarks.setText(stockItem.getRemarks());
        } else {
            holder.ll_ItemRemarks.setVisibility(View.GONE);
            holder.textViewRemarks.setText("");
        }

        // Two decimals in the device's default locale, so 12.5 appears as "12.50" or "12,50".
        holder.textViewPrice.setText(String.format("%.2f", stockItem.getInitialPrice()));
        // Quantity followed by the unit name, for example 3 with unit "kg" gives "3.00 kg".
        holder.textViewCount.setText(String.format("%.2f %s", stockItem.getInitialState(), stockItem.getMeassureUnit().getName()));

        SpannableString nameString = colorText(stockItem.getName());
        SpannableString barcodeString = colorText(stockItem.getBarcode());
        holder.textViewName.setText(nameString);
        holder.textViewBarcode.setText(barcodeString);

        if (stockItem.getImage() != null) {
            holder.imageViewPhoto.setVisibility(View.VISIBLE);
            // The image loader gets a file URI built from the image's absolute path.
            ImageLoader.getInstance().displayImage("file://" + stockItem.getImage().getAbsolutePath(), holder.imageViewPhoto);
        } else {
            holder.imageViewPhoto.setVisibility(View.GONE);
        }


        // The edit icon shows only when the user holds the "Edytuj Towar" permission and the
        // item's document type id is 15 or 16; every other case hides it.
        if(!permissions.contains("Edytuj Towar")){
            holder.imageViewItemEdit.setVisibility(View.GONE);
        }
        else
        {
            holder.imageViewItemEdit.setVisibility(View.GONE);
            if(stockItem.getDocumentType()!=null && (stockItem.getDocumentType().getId() == 15 ||stockItem.getDocumentType().getId() == 16))
            {
                holder.imageViewItemEdit.setVisibility(View.VISIBLE);
            }

        }
    }

    public int getDataVersion() {
        return this.dataVersion;
    }

    /**
     * Highlights the first case-insensitive match of the search text in green. For name "Steel
     * bolt" and search "BOLT" the match starts at index 6, so characters 6 to 10 are shaded; a
     * null or empty search, or no match, leaves the text plain.
     */
    private SpannableString colorText(String srcString) {
        SpannableString spanString = new SpannableString(srcString);
        if (searchText != null) {
            int searchTextLenght = searchText.length();
            if (searchTextLenght > 0) {
                int index = srcString.toLowerCase().indexOf(searchText.toLowerCase());
                if (index != -1) {
                    spanString.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.green)), index, index + searchTextLenght, 0);
                }
            }
        }
        return spanString;
    }

    /**
     * Per-row cache of child views, kept in the row view's tag.
     */
    private class StockHolder {


        protected ImageView imageViewDelete;
        protected ImageView imageViewItemEdit;
        protected ImageView imageViewPhoto;
        protected TextView textViewName;
        protected TextView textViewBarcode;
        protected TextView textViewCount;
        protected TextView textViewPrice;
        protected TextView textViewPricaeLabel;
        protected TextView textViewRemarks;
        protected LinearLayout ll_ItemRemarks;
        protected LinearLayout llItem;
    }

    /**
     * Receives row actions; onEditButtonClicked is called for both the edit icon and a tap on the
     * row.
     */
    public interface WarehouseItemsForDocumentListListener {
        void onDeleteButtonClicked(StockItem stockItem);

        void onEditButtonClicked(StockItem stockItem);
    }
}
