/*
 * Loads every customer of MainActivity.orgId with one GetCustomerDetailsByOrgId request and turns
 * the reply into list items with SplitRawData. The items are shown through a
 * CustomerCheckBoxListAdapter, whose filter applies the search text and the kind and status
 * filters together. The state is static so the static reply and menu handlers reach the list, and
 * onCreateView must run before them. Every rebuild goes through emptylist, which drops the old
 * rows and any empty-list footer. A "0" reply adds that footer back.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.AddCustomers;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemCustomers;
import com.meldebex.mobile.gps.pipenetwork.CustomerCheckBoxListAdapter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.BillHistoryShowingActivity;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.CollectionHistoryShowingActivity;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.CustomerWaterBilling;
import com.meldebex.mobile.gps.pipenetwork.watermeter_billing.PaymentHistory;

/**
 * Customer list screen (drawer): every customer of the organisation for water-meter billing, both
 * the customers of node devices in junction drawings and the end connections (junctions of type 0)
 * that stand for one customer. A tap or long press opens the customer's menu: edit (AddCustomers)
 * and the billing screens.
 *
 * GetCustomerDetailsByOrgId row, as SplitRawData.splitCheckBoxItemCustomers reads it:
 * id#kind#name#jnId#deviceUId#code#mso#purpose#status#address#phone#orgId#orgName, kind 0 = end
 * connection (id is the junction id), 1 = customer of a node (id is the customer id).
 */
public class Customers extends Fragment {

    /**
     * Cleared on each onCreateView, so a flag set before this screen existed does not cause a
     * second load on top of the one started there.
     */
    public static boolean isCustomerDataChanged;

    private static Context context;
    private static Activity activity;
    static ListView customer_list_view;
    /**
     * Replaced on each load and by emptylist; the listeners read this field when they fire, so
     * they always use the adapter set last.
     */
    static CustomerCheckBoxListAdapter adapter;
    static EditText listSearch;
    /**
     * Kept so emptylist removes exactly the footer that showEmptyFooter added.
     */
    static FrameLayout footerLayout;

    /** Filters of the list, kept for MainActivity's menu icons (as Connections): -1 = all. */
    public static int filterType = -1, jnStatus = -1, fttxFilter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customers, container, false);
        context = getActivity();
        activity = getActivity();
        // A new screen starts unfiltered, whatever filters an earlier instance left in the static
        // fields.
        isCustomerDataChanged = false;
        filterType = -1;
        jnStatus = -1;
        fttxFilter = 0;

        customer_list_view = (ListView) view.findViewById(R.id.customer_list_view);
        // The long-press listener returns true, which consumes the press so it is not also handled
        // as a tap.
        customer_list_view.setLongClickable(true);
        listSearch = (EditText) view.findViewById(R.id.search_customers);
        listSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null only before the first load; after that an adapter, possibly empty, is
                // always set.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }
        });

        customer_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tap animates the row and then opens the same menu as a long press.
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                showPopup(v, adapter.getItem(position));
            }
        });
        customer_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showPopup(v, adapter.getItem(position));
                return true;
            }
        });

        requestAllCustomers();
        return view;
    }

    /**
     * AddCustomers sets isCustomerDataChanged after a save: the list is loaded again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isCustomerDataChanged) {
            isCustomerDataChanged = false;
            requestAllCustomers();
        }
    }

    public static void requestAllCustomers() {
        // Every load shows the pop-up; allCustomersResponse dismisses it for every outcome,
        // because the error path passes "".
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = MainActivity.ip + "GetCustomerDetailsByOrgId?orgId=" + MainActivity.orgId;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                allCustomersResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                // A network error takes the same path as an empty reply, so it ends in the
                // load-failure toast.
                allCustomersResponse("");
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    /**
     * "0" shows the empty footer, "" the load-failure toast, anything else fills the list.
     */
    public static void allCustomersResponse(String result) {
        // Each outcome starts from an empty list without a footer, so the old rows never stay
        // behind a failed load.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is true only for the whole reply "0", not for data that merely contains a
        // 0.
        if (result.matches("0")) {
            showEmptyFooter();
        } else if (result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            CheckBoxListItemCustomers[] items = new SplitRawData().splitCheckBoxItemCustomers(result, context);
            adapter = new CustomerCheckBoxListAdapter(context, R.layout.checkbox_list_item, items);
            customer_list_view.setAdapter(adapter);
            // The selections of the new adapter are cleared, then the current filters and search
            // text are applied to it.
            adapter.clearSelections();
            applyFilters();
        }
    }

    public static void showPopup(View v, final CheckBoxListItemCustomers item) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                int i = menuItem.getItemId();
                if (i == R.id.editmenubtn) {
                    // Users with userType 0 or 1 may edit; any higher type gets the access-denied
                    // toast.
                    if (LoginActivity.userType <= 1) {
                        editCustomer(item);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                } else if (i == R.id.customer_billing_menubtn) {
                    // The billing screen gets the item's title, phone and description as the
                    // customer's name, phone number and remark.
                    Intent intent = new Intent(context, CustomerWaterBilling.class);
                    intent.putExtra("cusName", item.title);
                    intent.putExtra("cusPhoneno", item.phone);
                    intent.putExtra("cusRemark", item.description);
                    context.startActivity(intent);
                } else if (i == R.id.customer_payments_menubtn) {
                    context.startActivity(new Intent(context, PaymentHistory.class));
                } else if (i == R.id.customer_bills_menubtn) {
                    context.startActivity(new Intent(context, BillHistoryShowingActivity.class));
                } else if (i == R.id.customer_collections_menubtn) {
                    context.startActivity(new Intent(context, CollectionHistoryShowingActivity.class));
                } else {
                    // False for any id not handled here, so the menu item is left to other
                    // handlers.
                    return false;
                }
                return true;
            }
        });
        popup.getMenuInflater().inflate(R.menu.actions_customer, popup.getMenu());
        popup.show();
    }

    /**
     * A customer of a node is edited by its id (AddCustomers loads it with GetCustomerDetailsById);
     * an end connection is edited as the junction it is (GetJunctionByJnId / UpdateJunctions).
     */
    private static void editCustomer(CheckBoxListItemCustomers item) {
        Intent intent = new Intent(context, AddCustomers.class);
        intent.putExtra("isEditMode", true);
        // The item's dataCode goes to AddCustomers under the "orgId" key.
        intent.putExtra("orgId", item.dataCode);
        // A customerId of "0" marks an end connection: its id is sent as the junction id in
        // "jnId", with customerId 0.
        if (item.customerId.equals("0")) {
            intent.putExtra("isJnEditMode", true);
            intent.putExtra("jnId", String.valueOf(item.id));
            intent.putExtra("customerId", 0);
        } else {
            intent.putExtra("customerId", item.id);
        }
        context.startActivity(intent);
    }

    /**
     * Options menu (built by MainActivity): kind and status filter of the list.
     */
    public static void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                // The adapter applies the kind (fttxFilter: 1 end connections, 2 customers of
                // nodes) only when a type is set, so a type 0 goes with it.
                if (i == R.id.filter_all) {
                    // "All" resets all three values to their defaults: type -1, status -1, kind 0.
                    changeFiltering(-1, -1, 0);
                } else if (i == R.id.customer_filter_endcon) {
                    changeFiltering(0, -1, 1);
                } else if (i == R.id.customer_filter_node) {
                    changeFiltering(0, -1, 2);
                } else if (i == R.id.customer_filter_connected) {
                    // The status entries pass 1 (connected), 0 (frozen) or 2 (disconnected), each
                    // with type 0 so the adapter applies them.
                    changeFiltering(0, 1, 0);
                } else if (i == R.id.filter_freezed) {
                    changeFiltering(0, 0, 0);
                } else if (i == R.id.filter_disconnected) {
                    changeFiltering(0, 2, 0);
                } else {
                    return false;
                }
                return true;
            }
        });
        popup.getMenuInflater().inflate(R.menu.customer_filter_menu, popup.getMenu());
        popup.show();
    }

    private static void changeFiltering(int type, int status, int fttx) {
        filterType = type;
        jnStatus = status;
        fttxFilter = fttx;
        applyFilters();
        // Rebuilding the options menu lets MainActivity show the icons for the new filter values.
        activity.invalidateOptionsMenu();
    }

    private static void applyFilters() {
        if (adapter != null) {
            adapter.setFilterType(filterType);
            adapter.setJnStatus(jnStatus);
            adapter.setFTTXfilter(fttxFilter);
            // Running the filter again with the current search text makes the new filter values
            // take effect at once.
            adapter.getFilter().filter(listSearch.getText().toString());
        }
    }

    private static void showEmptyFooter() {
        emptylist();
        // At most one footer: a second "0" reply finds the first footer already removed by
        // emptylist and adds a new one.
        if (customer_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            customer_list_view.addFooterView(footerLayout, null, false);
            // The adapter is set again after the footer is added; ListView before Android 4.4
            // accepts footers only when they are added before its adapter.
            adapter = new CustomerCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemCustomers[0]);
            customer_list_view.setAdapter(adapter);
        }
    }

    private static void emptylist() {
        if (adapter != null) {
            adapter.clearSelections();
        }
        // A new empty adapter replaces the old one every time, even if one already exists.
        adapter = new CustomerCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemCustomers[0]);
        customer_list_view.setAdapter(adapter);
        // footerLayout is the only footer this screen adds, so removing it leaves none.
        if (customer_list_view.getFooterViewsCount() > 0) {
            customer_list_view.removeFooterView(footerLayout);
        }
    }
}
