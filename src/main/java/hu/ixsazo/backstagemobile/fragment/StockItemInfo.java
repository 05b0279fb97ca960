/*
 * Shows the details returned for one stock item as a set of cards: item data, access rights,
 * tickets, check-in data and vehicle data. newInstance stores the result in the fragment
 * arguments, and onCreate builds the two date formats. onCreateView reads the result back and
 * passes each part to its own show method, which fills that part's card in the freshly inflated
 * layout. A show method hides its card when its part is null or, for the two lists, empty, so only
 * cards with data stay visible. Dates in the table rows go through toShortDate, which relies on
 * onCreate having run first.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.AccessRight;
import hu.ixsazo.backstagemobile.retrofit.CheckinData;
import hu.ixsazo.backstagemobile.retrofit.StockItem;
import hu.ixsazo.backstagemobile.retrofit.StockItemInfoResult;
import hu.ixsazo.backstagemobile.retrofit.Ticket;
import hu.ixsazo.backstagemobile.retrofit.VehicleInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StockItemInfo#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StockItemInfo extends BaseFragment {
    /**
     * Bundle key that newInstance writes the result under and onCreateView reads it back from;
     * both sides must use this same key.
     */
    private final static String ARG_INFO = "stockiteminfo";

    /**
     * Reads server timestamps of the form year-month-day hour:minute:second. No Locale is passed,
     * so it uses the default format locale.
     */
    private SimpleDateFormat dateParserISO;
    /**
     * Writes timestamps as the abbreviated month name, the day, a period, then hour:minute, with
     * month names taken from the device locale.
     */
    private SimpleDateFormat dateTimeShort;

    public StockItemInfo() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StockItemInfo.
     */
    public static StockItemInfo newInstance(StockItemInfoResult info) {
        // The result travels in the arguments Bundle rather than in a field, so it is kept when
        // the system recreates the fragment through the empty constructor above.
        StockItemInfo fragment = new StockItemInfo();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both formats are built here because onCreate runs before onCreateView, where toShortDate
        // first uses them.
        dateParserISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateTimeShort = new SimpleDateFormat("MMMdd. HH:mm", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stockitem_info, container, false);

        // With no arguments the bare layout is returned, and no card is filled or hidden.
        if(getArguments()==null) {
            return view;
        }

        StockItemInfoResult infos = (StockItemInfoResult) getArguments().getSerializable(ARG_INFO);

        // Each show method touches only its own card inside view, so their order does not change
        // the result.
        showStockItemData(view, infos.getStockItem());
        showAccessRights(view, infos.getAccessRights());
        showTickets(view, infos.getTickets());
        showCheckinData(view, infos.getCheckinData());
        showVehicleInformation(view, infos.getStockItemVehicleInfo());

        return view;
    }

    protected void showStockItemData(View view, StockItem stockItem) {
        // A null item hides the whole item card. Otherwise four text fields are filled, with the
        // numeric serial number turned into text by String.valueOf.
        if(stockItem == null) {
            view.findViewById(R.id.card_stock_item).setVisibility(View.GONE);
            return;
        }
        // Info of the stockItem
        ((TextView)view.findViewById(R.id.plc_stock_item_serial_number)).setText(String.valueOf(stockItem.getSerialNumber()));
        ((TextView)view.findViewById(R.id.plc_stock_item_external_id)).setText(stockItem.getExternalId());
        ((TextView)view.findViewById(R.id.plc_stock_item_item_code)).setText(stockItem.getItemCode());
        ((TextView)view.findViewById(R.id.plc_stock_item_status_name)).setText(stockItem.getStatusName());
    }

    protected void showAccessRights(View view, List<AccessRight> accessRightList) {
        LayoutInflater inflater = getLayoutInflater();
        TableLayout table = view.findViewById(R.id.table_access_rights);

        // An empty list hides the access rights card, and no rows are added.
        if(accessRightList.size()<1) {
            view.findViewById(R.id.card_access_rights).setVisibility(View.GONE);
            return;
        }

        for(AccessRight info : accessRightList) {
            // Each row is inflated from row_access_right without a parent and attached by addView
            // below. Children 0 to 3 must be TextViews in the order zone, valid from, valid to,
            // status, or the casts and columns no longer match.
            TableRow row = (TableRow) inflater.inflate(R.layout.row_access_right, null);

            ((TextView)row.getChildAt(0)).setText(info.getZoneName());
            ((TextView)row.getChildAt(1)).setText(toShortDate(info.getValidFrom()));
            ((TextView)row.getChildAt(2)).setText(toShortDate(info.getValidTo()));
            ((TextView)row.getChildAt(3)).setText(info.getStatusName());

            table.addView(row);
        }
    }

    protected void showTickets(View view, List<Ticket> ticketList) {
        LayoutInflater inflater = getLayoutInflater();
        TableLayout table = view.findViewById(R.id.table_tickets);

        // The same rule as for access rights applies here: an empty ticket list hides the tickets
        // card.
        if(ticketList.size() < 1) {
            view.findViewById(R.id.card_tickets).setVisibility(View.GONE);
            return;
        }

        for(Ticket ticket : ticketList) {
            TableRow row = (TableRow) inflater.inflate(R.layout.row_ticket, null);

            ((TextView)row.getChildAt(0)).setText(ticket.getProductCode().concat("\n").concat(ticket.getRedemptionUserName()));
            ((TextView)row.getChildAt(1)).setText(ticket.getRedemptionStatusName());
            ((TextView)row.getChildAt(2)).setText(toShortDate(ticket.getRedemptionTime()));
            ((TextView)row.getChildAt(3)).setText(ticket.getRedemptionUserName().concat("\n").concat(ticket.getRedemptionPosName()));

            table.addView(row);
        }
    }

    protected void showCheckinData(View view, CheckinData checkinData) {
        // Missing check-in data hides the whole check-in card.
        if(checkinData == null) {
            view.findViewById(R.id.card_checkin_data).setVisibility(View.GONE);
            return;
        }

        ((TextView)view.findViewById(R.id.checkin_names)).setText(checkinData.getName());
        ((TextView)view.findViewById(R.id.checkin_country)).setText(checkinData.getCountry());
        ((TextView)view.findViewById(R.id.checkin_sex)).setText(getString(checkinData.getGenderResource()));

        // The texts are set first. Then, for each missing field, the country label, the gender
        // label or the name view itself is hidden, so a hidden view still holds whatever text its
        // getter returned.
        if(!checkinData.hasCountry())
            view.findViewById(R.id.checkin_str_country).setVisibility(View.GONE);
        if(!checkinData.hasGender())
            view.findViewById(R.id.checkin_str_sex).setVisibility(View.GONE);
        if(!checkinData.hasName())
            view.findViewById(R.id.checkin_names).setVisibility(View.GONE);

        // The document photo appears only when a bitmap comes back. Both a null result and an
        // IllegalArgumentException from the getter hide the photo view instead of breaking the
        // screen.
        try {
            Bitmap picture = checkinData.getDocumentPictureBitmap();
            if(picture != null)
                ((ImageView)view.findViewById(R.id.checkin_photo)).setImageBitmap(picture);
            else
                view.findViewById(R.id.checkin_photo).setVisibility(View.GONE);
        } catch (IllegalArgumentException e) {
            view.findViewById(R.id.checkin_photo).setVisibility(View.GONE);
        }
    }

    protected void showVehicleInformation(View view, VehicleInfo vehicleInfo) {
        // Missing vehicle data hides the vehicle card. Otherwise driver name, driver phone,
        // license and vehicle type are copied as plain text.
        if(vehicleInfo == null) {
            view.findViewById(R.id.card_vehicle).setVisibility(View.GONE);
            return;
        }

        ((TextView)view.findViewById(R.id.plc_stock_item_vehicle_info_driver_name)).setText(vehicleInfo.getDriverName());
        ((TextView)view.findViewById(R.id.plc_stock_item_vehicle_info_driver_phone)).setText(vehicleInfo.getDriverPhone());
        ((TextView)view.findViewById(R.id.plc_stock_item_vehicle_info_license)).setText(vehicleInfo.getLicense());
        ((TextView)view.findViewById(R.id.plc_stock_item_vehicle_info_vehicle_type)).setText(vehicleInfo.getVehicleType());
    }

    /**
     * Turns a server timestamp into the short display form. Null gives "-". Text that
     * dateParserISO cannot parse is logged at debug level and gives an empty string; for example,
     * a date with no time part fails at the hour field. Anything else is parsed and reformatted
     * with dateTimeShort.
     */
    private String toShortDate(String original) {
        if(original == null)
            return "-";

        Date date;
        try {
            date = dateParserISO.parse(original);
        } catch (ParseException e) {
            Log.d("StockItemInfo", e.getMessage());
            return "";
        }

        return dateTimeShort.format(date);
    }
}
