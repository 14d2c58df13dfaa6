/*
 * Backs a list view of warehouse stock items whose row sections change with the current search
 * mode held in option_search. Callers feed batches through addItems, which merges them into one
 * LinkedList kept sorted by name. removeAll swaps in an empty list and bumps dataVersion, so
 * batches requested before it are dropped. getView inflates or recycles a row, hides every
 * optional section, shows the ones the mode needs, then setData fills them while colorText
 * highlights the last search term. Row clicks go back to the WarehouseItemsListListener and store
 * the clicked position in SelectedWarehouseData.
 */
package com.telbenor.lomag.lomagweb.adapters;

import android.content.Context;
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
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WarehouseItemsListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Generation counter checked in addItems and raised only by removeAll, so a batch tagged with
	 * an older value is ignored.
	 */
	private int dataVersion;
	/**
	 * Loading footer, hidden each time a batch is accepted.
	 */
	private View footerView;
	private WarehouseItemsListListener listener;
	/**
	 * Backing list, shared with the caller until removeAll replaces it; the click listeners index
	 * into it with the positions stored in view tags.
	 */
	private LinkedList<StockItem> mStockArray;
	/**
	 * Search term stored by addItems; colorText highlights it, and a null or empty value turns
	 * highlighting off.
	 */
	private String searchText;

	/**
	 * Permission names read once in the constructor; setPermissions checks them on every bind, so
	 * later changes to stored permissions are not seen here.
	 */
	Set<String> permissions;

	/**
	 * Column definitions for mode 5; index i here pairs with index i of each item's value list.
	 */
	private ArrayList<DedicatedColumn> dedicatedColumn_list = new ArrayList<DedicatedColumn>();
	private ArrayList<String> dedicated_Key_list = new ArrayList<String>();

	/**
	 * The item list must be a LinkedList because it is cast, not copied; addItems and setItem then
	 * change that same object. The search mode starts at 1 until setOption_search is called.
	 */
	public WarehouseItemsListAdapter(ArrayList<DedicatedColumn> dedicatedColumn_list, ArrayList<String> dedicated_Key_list, int option_Search, Context context, List<StockItem> LinkedLinked,
									 View footerView, WarehouseItemsListListener listener) {

		this.mStockArray = (LinkedList<StockItem>) LinkedLinked;
		this.mContext = context;
		this.dataVersion = 0;
		this.dedicatedColumn_list = dedicatedColumn_list;
		this.dedicated_Key_list = dedicated_Key_list;

		this.footerView = footerView;
		this.listener = listener;
		DefaultDataMemory dataMem = new DefaultDataMemory(mContext);
		Set<String> permissions = dataMem.getPerrmissions();
		this.permissions = permissions;
	}

	/**
	 * Accepts a batch only when version equals dataVersion, re-sorts the whole list and stores
	 * searchText for highlighting. Example: after removeAll moves dataVersion from 0 to 1, a late
	 * batch still tagged 0 is discarded and the footer stays visible.
	 */
	public void addItems(List<StockItem> items, int version, String searchText) {
		if (dataVersion == version) {
			mStockArray.addAll(items);
			// Compares upper-cased names, so "apple" sorts before "Banana" as APPLE before BANANA;
			// an item with a null name would throw here.
			Collections.sort(mStockArray, new Comparator<StockItem>() {

				@Override
				public int compare(StockItem a, StockItem a2) {
					String firstS = a.getName().toUpperCase();
					String firstSS = a2.getName().toUpperCase();
					return firstS.compareTo(firstSS);
				}
			});
			notifyDataSetChanged();
			footerView.setVisibility(View.GONE);
			this.searchText = searchText;
		}
	}

	/**
	 * Replaces one entry in place and redraws; location must lie within 0 to getCount()-1 or the
	 * list throws.
	 */
	public void setItem(int location, StockItem object) {
		mStockArray.set(location, object);
		notifyDataSetChanged();
	}

	/**
	 * Swaps in a new empty list instead of clearing the old one, so the caller's original list
	 * keeps its items; the version bump invalidates pending batches.
	 */
	public void removeAll() {
		mStockArray = new LinkedList<StockItem>();
		dataVersion++;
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
		// Position doubles as the id, so ids are not stable across re-sorting or reloads.
		return position;
	}

	/**
	 * Caches one row's view lookups; it is stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	private class StockHolder {
		protected TextView textViewName;
		protected ImageView imageViewEdit;
		protected TextView textViewBarcode;
		protected TextView textViewCount;
		protected TextView textViewPrice;
		protected TextView textViewPricaeLabel;
		protected ImageView imageViewPhoto;

		protected LinearLayout ll_item_main;

		protected LinearLayout ll_dedicated_item;

		protected LinearLayout ll_LotNumber;
		protected LinearLayout ll_location_code;
		protected LinearLayout ll_expiration_date;
		protected LinearLayout ll_ItemPrice;
		protected LinearLayout ll_document_nr;
		protected LinearLayout ll_supplier;
		protected LinearLayout ll_date;
		protected LinearLayout ll_Serial_nr;
		protected LinearLayout ll_ItemCount;

		protected TextView textViewlocation_code;
		protected TextView textViewexpiration_date;
		protected TextView textViewItemLotNumber;
		protected TextView textViewDocument_nr;
		protected TextView textViewSupplier;
		protected TextView textViewDate;
		protected TextView textViewSerial_nr;
	}

	public interface WarehouseItemsListListener {
		public void onEditButtonClicked(StockItem item);

		public void onPreviewButtonClicked(StockItem item);
	}

	/**
	 * Looks up every child once per newly inflated row, then empties the dedicated container so
	 * the new row starts with no extra rows.
	 */
	private void findViews(View convertview, StockHolder holder) {
		holder.textViewName = (TextView) convertview.findViewById(R.id.textViewItemName);
		holder.imageViewEdit = (ImageView) convertview.findViewById(R.id.imageViewItemEdit);
		holder.textViewBarcode = (TextView) convertview.findViewById(R.id.textViewItemBarcode);

		holder.textViewCount = (TextView) convertview.findViewById(R.id.textViewItemCount);
		holder.textViewPrice = (TextView) convertview.findViewById(R.id.textViewItemPrice);

		holder.textViewPricaeLabel = (TextView) convertview.findViewById(R.id.textViewItemPriceLabel);

		holder.imageViewPhoto = (ImageView) convertview.findViewById(R.id.imageViewPhoto);
		holder.ll_item_main = (LinearLayout) convertview.findViewById(R.id.ll_item_main);

		holder.ll_dedicated_item = (LinearLayout) convertview.findViewById(R.id.ll_dedicated_item);

		holder.ll_LotNumber = (LinearLayout) convertview.findViewById(R.id.ll_LotNumber);
		holder.ll_location_code = (LinearLayout) convertview.findViewById(R.id.ll_location_code);
		holder.ll_expiration_date = (LinearLayout) convertview.findViewById(R.id.ll_expiration_date);
		holder.ll_ItemPrice = (LinearLayout) convertview.findViewById(R.id.ll_ItemPrice);
		holder.ll_document_nr = (LinearLayout) convertview.findViewById(R.id.ll_document_nr);
		holder.ll_supplier = (LinearLayout) convertview.findViewById(R.id.ll_supplier);
		holder.ll_date = (LinearLayout) convertview.findViewById(R.id.ll_date);
		holder.ll_Serial_nr = (LinearLayout) convertview.findViewById(R.id.ll_Serial_nr);
		holder.ll_ItemCount = (LinearLayout) convertview.findViewById(R.id.ll_ItemCount);

		holder.textViewlocation_code = (TextView) convertview.findViewById(R.id.textViewlocation_code);
		holder.textViewexpiration_date = (TextView) convertview.findViewById(R.id.textViewexpiration_date);
		holder.textViewItemLotNumber = (TextView) convertview.findViewById(R.id.textViewItemLotNumber);
		holder.textViewDocument_nr = (TextView) convertview.findViewById(R.id.textViewDocument_nr);
		holder.textViewSupplier = (TextView) convertview.findViewById(R.id.textViewSupplier);
		holder.textViewDate = (TextView) convertview.findViewById(R.id.textViewDate);
		holder.textViewSerial_nr = (TextView) convertview.findViewById(R.id.textViewSerial_nr);

		try {
			holder.ll_dedicated_item.removeAllViews();
		} catch (Exception ee) {
			Log.e("WarehouseItemsListAdapter  ll_dedicated_item removeAllViews", " " + ee.toString());
		}
	}

	// 1 items, 2 lots, 3 documents, 4 serial numbers, 5 dedicated columns
	private int option_search = 1;

	/**
	 * Fills the mode-specific fields inside a try so a failure is only logged and the shared
	 * fields below are still bound; count, name, barcode and photo are set in every mode.
	 */
	private void setData(StockItem item, StockHolder holder) {
		try {
			Log.e("option_search", "" + option_search);
			try {
				// A recycled row still holds the dedicated rows of its previous item; without this
				// clear they would pile up on each scroll.
				holder.ll_dedicated_item.removeAllViews();
			} catch (Exception ee) {
				Log.e("WarehouseItemsListAdapter  ll_dedicated_item removeAllViews", " " + ee.toString());
			}

			// Mode 2 shows location, lot and expiry; each text is highlighted when non-empty and
			// blanked otherwise, so a recycled row never keeps another item's values.
			if (option_search == 2) {
				String loation_code = item.getLoation_code();
				if (!TextUtils.isEmpty(loation_code)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(loation_code)) {
						ss1 = colorText(loation_code);
					}
					holder.textViewlocation_code.setText(ss1);
				} else holder.textViewlocation_code.setText("");

				String lot_number = item.getLot_number();
				if (!TextUtils.isEmpty(lot_number)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(lot_number)) {
						ss1 = colorText(lot_number);
					}
					holder.textViewItemLotNumber.setText(ss1);
				} else holder.textViewItemLotNumber.setText("");
				try {
					if (item.getExpiration_date() == null) {
						holder.textViewexpiration_date.setText("");
					} else {
						String strDate = Constants_Data.date_Formatter_display_Dot.format(item.getExpiration_date());
						holder.textViewexpiration_date.setText(strDate);
					}
				} catch (Exception ee) {
					Log.e(LomagApplication.APP_TAG, "textViewexpiration_date " + ee.toString());
				}
			} else if (option_search == 3) {
				// Mode 3 shows document number and supplier, highlighted, plus the creation date
				// formatted for display.
				String document_no = item.get_document_no();
				if (!TextUtils.isEmpty(document_no)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(document_no)) {
						ss1 = colorText(document_no);
					}
					holder.textViewDocument_nr.setText(ss1);
				} else holder.textViewDocument_nr.setText("");

				String supplier_name = item.get_supplier_name();
				if (!TextUtils.isEmpty(supplier_name)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(supplier_name)) {
						ss1 = colorText(supplier_name);
					}
					holder.textViewSupplier.setText(ss1);
				} else holder.textViewSupplier.setText("");

				if (item.getCreationDate() == null) {
					holder.textViewDate.setText("");
				} else {
					String strDate = Constants_Data.date_Formatter_display_Dot.format(item.getCreationDate());
					holder.textViewDate.setText(strDate);
				}
			} else if (option_search == 4) {
				// Mode 4 shows location and serial number; the count is blanked further down.
				String location_code = item.getLoation_code();
				if (!TextUtils.isEmpty(location_code)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(location_code)) {
						ss1 = colorText(location_code);
					}
					holder.textViewlocation_code.setText(ss1);
				} else holder.textViewlocation_code.setText("");

				String serial_Number = item.get_serial_number();
				if (!TextUtils.isEmpty(serial_Number)) {
					SpannableString ss1 = new SpannableString("");

					if (!TextUtils.isEmpty(serial_Number)) {
						ss1 = colorText(serial_Number);
					}
					holder.textViewSerial_nr.setText(ss1);
				} else holder.textViewSerial_nr.setText("");
			} else if (option_search == 5) {
				// Mode 5 shows the price with two decimals and then builds the dedicated column
				// rows.
				holder.textViewPrice.setText(String.format("%.2f", item.getInitialPrice()));

				//set dedicated
				try {
					ArrayList<Object> stockItems_values_list = item.getStockItems_values_list();
					// Nothing is added when either list is empty, leaving the container empty
					// after the clear above.
					if (dedicatedColumn_list.size() > 0 && stockItems_values_list.size() > 0) {
						int dedicatedCount = dedicatedColumn_list.size();
						double dblDedicatedCount = dedicatedCount;
						dblDedicatedCount = dblDedicatedCount / 2;
						// two dedicated columns per row
						int ele_num_dedicated = (int) Math.ceil(dblDedicatedCount);
						// Running column index, advanced by two per row. Example with 3 columns:
						// ceil(1.5) gives 2 rows; row 0 shows columns 0 and 1, row 1 shows column
						// 2 and hides its second slot because nom reaches 3.
						int nom = 0;
						for (int i = 0; i < ele_num_dedicated; i++) {
							View v;
							// Each dedicated row is inflated fresh from its own layout and
							// appended to the holder's container; none are reused between binds.
							LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_item_stock_element_dedicated, null, false);
							LinearLayout ele_ded = (LinearLayout) v.findViewById(R.id.ll_ele_dedicated);

							LinearLayout ll_dedicated_item = (LinearLayout) v.findViewById(R.id.ll_dedicated_item);
							LinearLayout ll_ele_ded_2 = (LinearLayout) v.findViewById(R.id.ll_ele_ded_2);

							TextView txt_ele_ded_1_label = (TextView) v.findViewById(R.id.txt_ele_ded_1_label);
							TextView txt_ele_ded_1 = (TextView) v.findViewById(R.id.txt_ele_ded_1);

							TextView txt_ele_ded_2_label = (TextView) v.findViewById(R.id.txt_ele_ded_2_label);
							TextView txt_ele_ded_2 = (TextView) v.findViewById(R.id.txt_ele_ded_2);
							if (nom >= dedicatedCount) {
								//hide the second dedicated
								ll_ele_ded_2.setVisibility(View.GONE);
							} else {
								try {
									display_dedicated_key_value(nom, stockItems_values_list, txt_ele_ded_1_label, txt_ele_ded_1);
								} catch (Exception ee) {
									Log.e("WarehouseItemsListAdapter  txt_ele_ded_1 setText", " " + ee.toString());
								}
							}
							nom += 1;
							// The second slot is hidden when the column count is odd and this is
							// the last row.
							if (nom >= dedicatedCount) {
								//hide the second dedicated
								ll_ele_ded_2.setVisibility(View.GONE);
							} else {
								try {
									display_dedicated_key_value(nom, stockItems_values_list, txt_ele_ded_2_label, txt_ele_ded_2);
								} catch (Exception ee) {
									Log.e("WarehouseItemsListAdapter  txt_ele_ded_2 setText", " " + ee.toString());
								}
							}
							nom += 1;
							holder.ll_dedicated_item.addView(v);
						}
					}
				} catch (Exception ee) {
					Log.e("WarehouseItemsListAdapter  ll_dedicated_item addView", " " + ee.toString());
				}
			} else {
				// Modes 1 to 4 and any other value fall through here and show only the price.
				holder.textViewPrice.setText(String.format("%.2f", item.getInitialPrice()));
			}
		} catch (Exception ee) {
			Log.e("WarehouseItemsListAdapter ", " setData " + ee.toString());
		}

		// Mode 4 blanks the quantity; other modes show it with two decimals and the unit name,
		// outside the try above, so a null measure unit throws from getView.
		if (option_search == 4) holder.textViewCount.setText("");
		else
			holder.textViewCount.setText(String.format("%.2f %s", item.getInitialState(), item.getMeassureUnit().getName()));

		String name = item.getName();
		String istop = item.getBarcode();
		SpannableString ss1 = new SpannableString("");
		SpannableString ss2 = new SpannableString("");

		// An empty name or barcode becomes empty text instead of keeping the recycled row's value.
		if (!TextUtils.isEmpty(name))  ss1 = colorText(name);

		if (!TextUtils.isEmpty(istop))  ss2 = colorText(istop);

		holder.textViewName.setText(ss1);
		holder.textViewBarcode.setText(ss2);
		if (item.getImage() != null) {
			holder.imageViewPhoto.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage("file://" + item.getImage().getAbsolutePath(), holder.imageViewPhoto);
		} else holder.imageViewPhoto.setVisibility(View.GONE);
	}

	/**
	 * Sets the label from column i and formats value i by the column's type, compared ignoring
	 * case. Values are cast to String; a non-String value or an index past the value list throws,
	 * which is caught and logged, leaving the label set and the value text as it was.
	 */
	public void display_dedicated_key_value(int i, ArrayList<Object> stockItems_values_list, TextView text_key, TextView text_key_value) {
		try {
			text_key.setText(dedicatedColumn_list.get(i).get_name());

			String dedicated_type = dedicatedColumn_list.get(i).get_type();

			if (dedicated_type.equalsIgnoreCase("Decimal") || dedicated_type.equalsIgnoreCase("Expression")) {
					if (TextUtils.isEmpty((String) stockItems_values_list.get(i))) {
						text_key_value.setText("");
					} else {
						// Parsed as a double, formatted through Constants_Data.decimalFormat and
						// parsed again, so the text shown is Double.toString of the formatted
						// value.
						double double_dedicated = Double.valueOf((String) stockItems_values_list.get(i));
						text_key_value.setText(String.valueOf(Double.valueOf(Constants_Data.decimalFormat.format(double_dedicated))));
					}

			} else if (dedicated_type.equalsIgnoreCase("Bool")) {
				if (TextUtils.isEmpty((String) stockItems_values_list.get(i))) {
					text_key_value.setText("");
				} else {
					String str_get_value = (String) stockItems_values_list.get(i);
					Log.e("WarehouseItemsListAdapter  String str_get_value ", " " + str_get_value);
					// Only the text "1" reads as yes; any other non-empty value reads as no, so
					// "0" and "true" both show no.
					if (str_get_value.equalsIgnoreCase("1")) {
						text_key_value.setText(mContext.getString(R.string.yes));
					} else {
						text_key_value.setText(mContext.getString(R.string.no));
					}
				}
			} else if (dedicated_type.equalsIgnoreCase("Date")) {
				if (TextUtils.isEmpty((String) stockItems_values_list.get(i))) {
					text_key_value.setText("");
				} else {
					Timestamp tsTemp = null;
					try {
						// Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]; a
						// value without a time part fails here, and the field ends up empty.
						tsTemp = Timestamp.valueOf((String) stockItems_values_list.get(i));
					} catch (Exception e) {
						Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure DATA_TYPE_DATE getTimestamp " + e.toString());
					}
					Date dateOrder = null;
					if (tsTemp != null) {
						try {
							dateOrder = new Date(tsTemp.getTime());
						} catch (Exception e) {
							Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure DATA_TYPE_DATE date " + e.toString());
						}
					}
					try {
						// Cleared first so a failure while formatting leaves an empty field rather
						// than an old value.
						text_key_value.setText("");
						if (dateOrder != null) {
							String strOrder = Constants_Data.date_Formatter_display_Dot.format(dateOrder);
							text_key_value.setText(strOrder);
							Log.e("WarehouseItemsListAdapter  String str_get_date ", " " + strOrder);
						} else {
							text_key_value.setText("");
						}
					} catch (Exception e) {
						Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure DATA_TYPE_DATE setText " + e.toString());
					}
				}
			} else {
				// Any other type is shown as plain text with the search term highlighted.
				if (TextUtils.isEmpty((String) stockItems_values_list.get(i))) {
					text_key_value.setText("");
				} else {
					String str_dedicated = (String) stockItems_values_list.get(i);
					SpannableString ss1 = new SpannableString("");
					if (!TextUtils.isEmpty(str_dedicated)) {
						ss1 = colorText(str_dedicated);
					}

					text_key_value.setText(ss1);
				}
			}
		} catch (Exception ee) {
			Log.e("WarehouseItemsListAdapter  display_dedicated_key_value ", " " + ee.toString());
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StockItem item = mStockArray.get(position);
		StockHolder stockHolder = new StockHolder();
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent. Listeners are attached only here, so they read the
			// position from the view's tag, since the same row later shows other items.
			convertView = vi.inflate(R.layout.list_item_stock_element, null);
			findViews(convertView, stockHolder);

			// The price setting is read only when a row is first inflated; recycled rows keep the
			// visibility chosen then.
			if (!SettingsFragment.isPriceIncluded(mContext)) {
				stockHolder.textViewPrice.setVisibility(View.GONE);
				stockHolder.textViewPricaeLabel.setVisibility(View.GONE);
			} else {
				stockHolder.textViewPrice.setVisibility(View.VISIBLE);
				stockHolder.textViewPricaeLabel.setVisibility(View.VISIBLE);
			}

			stockHolder.imageViewEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The tag holds the position from the last bind, so this picks the item the
					// row currently shows.
					Integer pos = (Integer) v.getTag();
					listener.onEditButtonClicked(mStockArray.get(pos));

					SelectedWarehouseData selectedData = SelectedWarehouseData.getInstance();
					// The stored position lets the caller later write the edited item back, for
					// example through setItem.
					selectedData.setEditedItemPos(pos);
				}
			});

			stockHolder.imageViewPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Integer pos = (Integer) v.getTag();
					File f = mStockArray.get(pos).getImage();
					// Photo clicks do nothing when the item has no image file.
					if (f != null) {
						DialogUtils.showImageDialog(mContext, f.getAbsolutePath());
					}
				}
			});

			stockHolder.ll_item_main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer pos = (Integer) v.getTag();
					listener.onPreviewButtonClicked(mStockArray.get(pos));
					SelectedWarehouseData selectedData = SelectedWarehouseData.getInstance();
					selectedData.setEditedItemPos(pos);
				}
			});

		} else {
			// Recycled row: reuse the holder stored as its tag by the previous bind.
			stockHolder = (StockHolder) convertView.getTag();

		}

		//reset
		stockHolder.ll_ItemPrice.setVisibility(View.GONE);
		stockHolder.ll_ItemCount.setVisibility(View.GONE);
		stockHolder.ll_document_nr.setVisibility(View.GONE);
		stockHolder.ll_supplier.setVisibility(View.GONE);
		stockHolder.ll_date.setVisibility(View.GONE);
		stockHolder.ll_LotNumber.setVisibility(View.GONE);
		stockHolder.ll_location_code.setVisibility(View.GONE);
		stockHolder.ll_expiration_date.setVisibility(View.GONE);
		stockHolder.ll_Serial_nr.setVisibility(View.GONE);

		Log.e("option_search", "" + option_search);
		// Mode 1 shows price and count; mode 2 shows count plus location, lot and expiry only when
		// the selected warehouse supports them; mode 3 shows document, supplier and date; mode 4
		// shows serial and location if supported; mode 5 shows price and count.
		if (option_search == 1) {
			stockHolder.ll_ItemPrice.setVisibility(View.VISIBLE);
			stockHolder.ll_ItemCount.setVisibility(View.VISIBLE);
		} else if (option_search == 2) {
			stockHolder.ll_ItemCount.setVisibility(View.VISIBLE);

			if (SelectedWarehouseData.getInstance().isSupportLocation())
				stockHolder.ll_location_code.setVisibility(View.VISIBLE);

			if (SelectedWarehouseData.getInstance().isSupportSeries()) {
				stockHolder.ll_LotNumber.setVisibility(View.VISIBLE);
				stockHolder.ll_expiration_date.setVisibility(View.VISIBLE);
			} else {
				stockHolder.ll_LotNumber.setVisibility(View.GONE);
				stockHolder.ll_expiration_date.setVisibility(View.GONE);
			}
		} else if (option_search == 3) {
			stockHolder.ll_ItemCount.setVisibility(View.VISIBLE);
			stockHolder.ll_document_nr.setVisibility(View.VISIBLE);
			stockHolder.ll_supplier.setVisibility(View.VISIBLE);
			stockHolder.ll_date.setVisibility(View.VISIBLE);
		} else if (option_search == 4) {
			stockHolder.ll_Serial_nr.setVisibility(View.VISIBLE);

			if (SelectedWarehouseData.getInstance().isSupportLocation())
				stockHolder.ll_location_code.setVisibility(View.VISIBLE);
		} else if (option_search == 5) {
			stockHolder.ll_ItemPrice.setVisibility(View.VISIBLE);
			stockHolder.ll_ItemCount.setVisibility(View.VISIBLE);
		}

		setData(item, stockHolder);

		// Tags are refreshed on every bind because the listeners attached at inflation read them
		// to find the item.
		stockHolder.imageViewEdit.setTag(position);
		stockHolder.imageViewPhoto.setTag(position);
		stockHolder.ll_item_main.setTag(position);

		setPermissions(stockHolder);

		// Stores the holder so the next recycling of this row finds it in getView.
		convertView.setTag(stockHolder);

		return convertView;

	}

	/**
	 * Current search mode, from 1 to 5 as listed at the field.
	 */
	public int getOption_search() {
		return option_search;
	}

	/**
	 * Does not notify; visible rows change layout only when they are bound again.
	 */
	public void setOption_search(int option_search) {
		this.option_search = option_search;
	}

	/**
	 * Callers tag their data requests with this value and pass it back to addItems.
	 */
	public int getDataVersion() {
		return dataVersion;
	}

	/**
	 * Highlights the first case-insensitive occurrence of searchText with a green background.
	 * Example: searchText "ab" in "XaBc" gives wordStart 1 and a span from 1 to 3. A null or empty
	 * search term returns the text unstyled.
	 */
	private SpannableString colorText(String textSearch) {

		SpannableString message;
		message = new SpannableString(textSearch);
		String wordToSpan = searchText;
		if (wordToSpan == null)
			return message;
		int len = wordToSpan.length();
		if (len > 0) {
			int wordStart = textSearch.toLowerCase().indexOf(searchText.toLowerCase());
			if (wordStart != -1)
				message.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.green)), wordStart, wordStart + len, 0);
		}
		return message;
	}

	private void setPermissions(StockHolder holder) {

		// The edit icon shows only when the permission set holds the exact string "Edytuj Towar";
		// both branches set visibility so a recycled row never keeps the previous state.
		if (!permissions.contains("Edytuj Towar")) {
			holder.imageViewEdit.setVisibility(View.GONE);
		} else holder.imageViewEdit.setVisibility(View.VISIBLE);

	}

}
